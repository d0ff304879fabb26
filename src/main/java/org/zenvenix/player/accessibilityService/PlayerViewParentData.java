package org.zenvenix.player.accessibilityService;

import java.io.Serializable;

/**
 * The step target's nearest parent, as recorded in the step settings; no member of it is read yet.
 */
public class PlayerViewParentData implements Serializable {
}
