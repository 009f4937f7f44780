/*
 * Stand-in for the AWS IoT management client (a server that commands the sticks, not rebuilt). Only the members the
 * app uses; it calls nothing.
 */
package com.amazonaws.services.iot;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AWSIotClient {

    private Region region;

    public AWSIotClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }
}
