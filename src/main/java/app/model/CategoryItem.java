/*
 * Holds one category's id, name, image and thumbnail strings, and a start and an end colour
 * string. They are set once in the constructor and read back through getters.
 */
package app.model;

public class CategoryItem {

    /**
     * Values are kept exactly as passed in; nothing here parses or checks them.
     */
    private String id, name, image, imageThumb, startColor, endColor;

    public CategoryItem(String id, String name, String image, String imageThumb, String startColor, String endColor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getImage() { return image; }

    public String getImageThumb() { return imageThumb; }

    public String getStartColor() { return startColor; }

    public String getEndColor() { return endColor; }
}
