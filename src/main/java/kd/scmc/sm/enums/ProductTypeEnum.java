package kd.scmc.sm.enums;

/**
 * Product type of a bill row (field producttype): standard, kit parent or kit child.
 */
public enum ProductTypeEnum {
    STANDARD("A"),
    KITPARENT("B"),
    KITCHILD("C");

    private final String value;

    ProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
