package org.telnevio.forms.server.api.impl;

/**
 * Utility for the calls to the BPM engine's APIs; the extension calls none of its members.
 */
public class BPMEngineAPIUtilExt {

}
