package dk.zenberia.oxalis.as4.handlers;

import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

// TODO skeleton
public class SendSbdHandler {
    public Message handle(Account account, String sbdXml, String source, SBDMessageContext messageContext) throws OutboundException {
        throw new UnsupportedOperationException();
    }
}
