package tj.agroinform.marketprices.lib;

/**
 * One market of the older database, or the server's status answer in place of a list: a
 * non-empty status means the server sent a message (comment) instead of markets.
 */
public class MarketModel extends GeneralModel {
    private int id;
    private String name = "";
    private String shortName = "";
    private String lang = "";
    private int sortOrder;
    private boolean selected;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
