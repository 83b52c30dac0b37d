/*
 * Only eight regions are listed, far fewer than the SDK's enum, so fromName throws for any other
 * name.
 */
package com.amazonaws.regions;

/** Stand-in for the AWS SDK's Regions: the region names the S3 stand-in accepts. */
public enum Regions {
    US_EAST_1("us-east-1"),
    US_EAST_2("us-east-2"),
    US_WEST_1("us-west-1"),
    US_WEST_2("us-west-2"),
    AP_SOUTH_1("ap-south-1"),
    AP_SOUTHEAST_1("ap-southeast-1"),
    EU_WEST_1("eu-west-1"),
    EU_CENTRAL_1("eu-central-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Regions fromName(String name) {
        for (Regions region : values())
            if (region.name.equals(name))
                return region;
        throw new IllegalArgumentException("Cannot create enum from " + name + " value!");
    }
}
