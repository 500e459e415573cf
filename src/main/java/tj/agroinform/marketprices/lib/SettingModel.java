package tj.agroinform.marketprices.lib;

import android.graphics.Bitmap;

/**
 * One setting: its name (the key in the settings table, or an option's id), the label shown
 * (value), its image, the stored value and that value in words.
 */
public class SettingModel {
    private String name = "";
    private String value = "";
    private Bitmap img;
    private String valueDB = "";
    private String valueDBHumanText = "";

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public Bitmap getImg() { return img; }
    public void setImg(Bitmap img) { this.img = img; }
    public String getValueDB() { return valueDB; }
    public void setValueDB(String valueDB) { this.valueDB = valueDB; }
    public String getValueDBHumanText() { return valueDBHumanText; }
    public void setValueDBHumanText(String valueDBHumanText) { this.valueDBHumanText = valueDBHumanText; }
}
