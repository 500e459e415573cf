package tj.agroinform.marketprices.lib;

/**
 * Parses a status answer: status and comment.
 */
public class XMLParserGeneral extends XMLParserBase<GeneralModel> {

    @Override
    protected GeneralModel newRow() {
        return new GeneralModel();
    }

    @Override
    protected void setField(GeneralModel row, String field, String text) {
        // A status answer holds no field besides status and comment.
    }
}
