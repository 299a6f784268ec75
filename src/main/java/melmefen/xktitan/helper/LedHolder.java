package melmefen.xktitan.helper;

/**
 * One accessory of the shop lists. imgName is a drawable id; price holds a decimal point.
 */
public class LedHolder {
    String category, brand, title, price, desc, url;
    int imgName;

    public LedHolder(String category, String brand, int imgName, String title, String price, String desc, String url) {
        this.category = category;
        this.brand = brand;
        this.imgName = imgName;
        this.title = title;
        this.price = price;
        this.desc = desc;
        this.url = url;
    }

    public int getImgName() {
        return imgName;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
