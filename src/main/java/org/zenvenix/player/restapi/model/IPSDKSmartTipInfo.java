/*
 * Settings of one smart tip: its type, guidance text, icon and icon position, where it is
 * displayed, and its title position. It also names the element it disables and holds the duct
 * tape's opacity, description and show-on-click switch. There are no setters, so values arrive
 * only through deserialization.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;

public class IPSDKSmartTipInfo implements Serializable {
    private String type;
    private String guidanceMessage;
    private String smartTipIcon;
    private String smartTipIconPosition;
    private String smartTipDisplayOn;
    private String smartTipTitlePosition;
    private String disableElement;
    /**
     * Stays 0 when the parsed data has no such field.
     */
    private int ductTapeOpacity;
    private String ductTapeDescription;
    private boolean showDuctTapeOnClick;

    public String getType() { return type; }
    public String getGuidanceMessage() { return guidanceMessage; }
    public String getSmartTipIcon() { return smartTipIcon; }
    public String getSmartTipIconPosition() { return smartTipIconPosition; }
    public String getSmartTipDisplayOn() { return smartTipDisplayOn; }
    public String getSmartTipTitlePosition() { return smartTipTitlePosition; }
    public String getDisableElement() { return disableElement; }
    public int getDuctTapeOpacity() { return ductTapeOpacity; }
    public String getDuctTapeDescription() { return ductTapeDescription; }
    public boolean getShowDuctTapeOnClick() { return showDuctTapeOnClick; }
}
