// Stand-in for the AWS SDK's Regions (Amazon's cloud, not reachable here): the region the app names.
package com.amazonaws.regions;

public enum Regions {
    AP_SOUTHEAST_2
}
