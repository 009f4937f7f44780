/*
 * Stand-in for the AWS SDK's Region (com.amazonaws:aws-android-sdk-core), built in place of the SDK: AWS IoT and its
 * Cognito sign-in can't be reached from here. Only the members the app uses.
 */
package com.amazonaws.regions;

public class Region {

    private final Regions regions;

    private Region(Regions regions) {
        this.regions = regions;
    }

    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }

    public String getName() {
        return regions.getName();
    }
}
