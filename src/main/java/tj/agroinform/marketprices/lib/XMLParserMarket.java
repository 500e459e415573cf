/*
 * Copies the market fields of each row onto a MarketModel; element names it does not know are
 * ignored.
 */
package tj.agroinform.marketprices.lib;

/**
 * Parses the market list: id, name, short_name, lang, sort_order, or a status answer.
 */
public class XMLParserMarket extends XMLParserBase<MarketModel> {

    @Override
    protected MarketModel newRow() {
        return new MarketModel();
    }

    @Override
    protected void setField(MarketModel row, String field, String text) {
        // id and sort_order are parsed as integers, so a value that is not a whole number throws
        // and ends the whole parse.
        if (field.equals("id")) row.setId(Integer.parseInt(text));
        else if (field.equals("name")) row.setName(text);
        else if (field.equals("short_name")) row.setShortName(text);
        else if (field.equals("lang")) row.setLang(text);
        else if (field.equals("sort_order")) row.setSortOrder(Integer.parseInt(text));
    }
}
