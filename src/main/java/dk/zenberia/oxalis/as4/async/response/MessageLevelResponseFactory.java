package dk.zenberia.oxalis.as4.async.response;

import dk.zenberia.oxalis.as4.persistence.model.Message;

import org.w3c.dom.Document;

// TODO skeleton
public class MessageLevelResponseFactory {
    public Document createMessageLevelResponse(Message message) throws MessageLevelResponseCreationException {
        throw new UnsupportedOperationException();
    }
}
