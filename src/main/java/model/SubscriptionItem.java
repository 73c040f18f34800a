/*
 * A mutable card model: the store's product data is set once per plan, and the screen then toggles
 * selection as the user taps. Three getters are second names for one field each, so a setter
 * changes both names at once: setName feeds getTitle, setPrice feeds getPrice and getAmount,
 * setHighlighted feeds hasSaleBadge.
 */
package model;

/**
 * One subscription plan card. Subscription_Activity fills it from the store's product details;
 * SubscriptionAdapter reads it under its own names (amount = price, title = name, sale badge = highlighted).
 */
public class SubscriptionItem {

    private String name;
    /**
     * The store's product id, the value that identifies which plan the user chose.
     */
    private String productId;
    /**
     * Stored as the store's display text, not a number, so no currency arithmetic happens here.
     */
    private String price;
    private String subscriptionPeriod;
    private String description;
    private boolean highlighted;
    /**
     * A plain int that defaults to 0, so cards whose order was never set tie with each other.
     */
    private int order;
    /**
     * Selection is not exclusive: setting one item selected clears no other item, so the caller
     * must keep a single selection itself.
     */
    private boolean selected;

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public String getAmount() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean hasSaleBadge() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
