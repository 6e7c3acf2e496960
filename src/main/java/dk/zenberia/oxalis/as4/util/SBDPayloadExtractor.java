package dk.zenberia.oxalis.as4.util;

// TODO skeleton
public class SBDPayloadExtractor {
}
