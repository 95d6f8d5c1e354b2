// Stand-in for the Baidu location SDK: location options (kept, not used).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {Hight_Accuracy}

    private LocationMode locationMode;
    private String coorType;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
