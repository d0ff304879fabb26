package org.zenvenix.player.accessibilityService;

import java.io.Serializable;

public class PlayerViewParentData implements Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
