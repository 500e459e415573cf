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
        if (field.equals("status")) row.setStatus(text);
        else if (field.equals("comment")) row.setComment(text);
    }
}
