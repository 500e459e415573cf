package tj.agroinform.marketprices.lib;

/**
 * One unit of measure of the older database, or the server's status answer in place of a list.
 */
public class UnitModel extends GeneralModel {
    private int id;
    private String name = "";
    private String lang = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
}
