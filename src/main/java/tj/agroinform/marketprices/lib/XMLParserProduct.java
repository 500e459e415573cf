package tj.agroinform.marketprices.lib;

/**
 * Parses the product list: id, name, img_name, lang, or a status answer.
 */
public class XMLParserProduct extends XMLParserBase<ProductModel> {

    @Override
    protected ProductModel newRow() {
        return new ProductModel();
    }

    @Override
    protected void setField(ProductModel row, String field, String text) {
        if (field.equals("id")) row.setId(Integer.parseInt(text));
        else if (field.equals("name")) row.setName(text);
        else if (field.equals("img_name")) row.setImgName(text);
        else if (field.equals("lang")) row.setLang(text);
    }
}
