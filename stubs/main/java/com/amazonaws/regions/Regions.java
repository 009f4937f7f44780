/*
 * Stand-in for the AWS SDK's region list (com.amazonaws:aws-android-sdk-core), built in place of the SDK:
 * AWS IoT and its Cognito sign-in can't be reached from here. Only the members the app uses.
 */
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_2("ap-northeast-2");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
