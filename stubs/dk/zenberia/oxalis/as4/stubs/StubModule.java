/*
 * Stand-in wiring: registers the SMP stand-in and the C3 stand-in with Oxalis. Selected by
 * stubs/oxalis.conf through oxalis.module, oxalis.lookup.service and the transport's sender.
 */
package dk.zenberia.oxalis.as4.stubs;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import network.oxalis.api.lookup.LookupService;
import network.oxalis.api.outbound.MessageSender;

public class StubModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LookupService.class).annotatedWith(Names.named("smp-stub")).to(SmpLookupServiceStub.class);
        bind(MessageSender.class).annotatedWith(Names.named("c3-stub")).to(C3MessageSenderStub.class);
    }
}
