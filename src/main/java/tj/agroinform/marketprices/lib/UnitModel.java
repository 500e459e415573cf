package tj.agroinform.marketprices.lib;

/**
 * One unit of measure of the older database, or the server's status answer in place of a list.
 */
public class UnitModel {
    private int id;
    private String name = "";
    private String lang = "";
    private String status = "";
    private String comment = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
