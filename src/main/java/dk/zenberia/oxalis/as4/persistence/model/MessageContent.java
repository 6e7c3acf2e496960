/*
 * Keeps the raw bytes of a message as a large object in its own row, created and saved together
 * with its Message through the cascade.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

@Entity
public class MessageContent {
    @Id
    @GeneratedValue
    private Long id;

    @Lob
    private byte[] data;

    public MessageContent() {
    }

    /**
     * The array itself is stored without copying, so later changes to it alter the content.
     */
    public MessageContent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
