/*
 * Display settings of one tutorial step: type, width and height as text, and a PDF URL.
 */
package org.zenvenix.player.restapi.model;

public class TutorialStepSettings {
    public String stepType;
    public String stepWidth;
    public String stepHeight;
    public String pdfUrl;
}
