package tj.agroinform.marketprices.lib;

/**
 * The server's answer to a request that returns no list: a status (OK or ERROR) and a comment,
 * which for a new user's registration is the user id. The list models extend it, since the server
 * may answer a list request with a status instead.
 */
public class GeneralModel {
    private String status = "";
    private String comment = "";

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
