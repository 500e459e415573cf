/*
 * Holds one row of a market's price list as text fields, with its position in nomer. A header row
 * fills only the market name and the date, and leaves the other fields at their defaults.
 */
package tj.agroinform.marketprices.lib;

/**
 * One numbered row of a market's price list, or a header row that carries only the market name
 * and date.
 */
public class PriceModel {
    /**
     * The row's number in the list; a header row leaves it at 0.
     */
    private int nomer;
    private String marketName = "";
    private String productName = "";
    /**
     * Price and diff are kept as the text to show, not as numbers.
     */
    private String price = "";
    private String diff = "";
    private String unitName = "";
    private String date = "";

    public int getNomer() { return nomer; }
    public void setNomer(int nomer) { this.nomer = nomer; }
    public void setMarketName(String marketName) { this.marketName = marketName; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getDiff() { return diff; }
    public void setDiff(String diff) { this.diff = diff; }
    public String getUnitName() { return unitName; }
    public void setUnitName(String unitName) { this.unitName = unitName; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
