package tj.agroinform.marketprices.lib;

import android.graphics.Bitmap;

/**
 * One product of the older database with its image, or the server's status answer in place of a
 * list: a non-empty status means the server sent a message (comment) instead of products.
 */
public class ProductModel extends GeneralModel {
    private int id;
    private String name = "";
    private String imgName = "";
    private Bitmap imgBitmap;
    private String lang = "";
    private boolean selected;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImgName() { return imgName; }
    public void setImgName(String imgName) { this.imgName = imgName; }
    public Bitmap getImgBitmap() { return imgBitmap; }
    public void setImgBitmap(Bitmap imgBitmap) { this.imgBitmap = imgBitmap; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
