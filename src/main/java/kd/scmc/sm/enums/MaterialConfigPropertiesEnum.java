package kd.scmc.sm.enums;

/**
 * Configuration property of a material (master material field configproperties); only a
 * configured part ("2") can be configured on a sales row.
 */
public enum MaterialConfigPropertiesEnum {
    CONFIG("2");

    private final String value;

    MaterialConfigPropertiesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
