package tj.agroinform.marketprices.lib;

/**
 * Parses the unit list: id, name, lang, or a status answer.
 */
public class XMLParserUnit extends XMLParserBase<UnitModel> {

    @Override
    protected UnitModel newRow() {
        return new UnitModel();
    }

    @Override
    protected void setField(UnitModel row, String field, String text) {
        if (field.equals("id")) row.setId(Integer.parseInt(text));
        else if (field.equals("name")) row.setName(text);
        else if (field.equals("lang")) row.setLang(text);
    }
}
