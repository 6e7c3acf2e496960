package dk.zenberia.oxalis.as4.async.response;

import org.w3c.dom.Document;

// TODO skeleton
public class MessageLevelResponseConverter {
    public Document convert(Document messageLevelResponse) throws MessageLevelResponseConverterException {
        throw new UnsupportedOperationException();
    }
}
