/*
 * Passed along through the validation, signing and sending of one message. Its flags are fixed at
 * construction, while the message uuid is filled in once known, as SendSbdHandler does after
 * reading the SBD header.
 */
package dk.zenberia.oxalis.as4.util;

import network.oxalis.api.model.Direction;

/**
 * What is known of a message while it is validated, signed or sent.
 */
public class SBDMessageContext {
    private final boolean internalMessageLevelResponse;
    private final Direction direction;
    private final boolean documentSignatureRequired;
    /**
     * The only mutable field; it is null until a caller sets it.
     */
    private String messageUuid;

    public SBDMessageContext(boolean internalMessageLevelResponse, Direction direction, boolean documentSignatureRequired) {
        this.internalMessageLevelResponse = internalMessageLevelResponse;
        this.direction = direction;
        this.documentSignatureRequired = documentSignatureRequired;
    }

    public boolean isInternalMessageLevelResponse() {
        return internalMessageLevelResponse;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * False for IN and for a null direction.
     */
    public boolean isOutbound() {
        return Direction.OUT.equals(direction);
    }

    public boolean isDocumentSignatureRequired() {
        return documentSignatureRequired;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }
}
