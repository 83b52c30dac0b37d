package com.amazonaws.regions;

/** Stand-in for the AWS SDK's Region (see Regions). */
public class Region {

    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static Region getRegion(String name) {
        return new Region(Regions.fromName(name));
    }

    public String getName() {
        return region.getName();
    }
}
