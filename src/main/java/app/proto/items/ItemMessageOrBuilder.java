/*
 * Common interface for ItemMessage and its Builder; it declares no methods of its own.
 */
package app.proto.items;

import b.c.f.MessageLiteOrBuilder;

public interface ItemMessageOrBuilder extends
        MessageLiteOrBuilder {
}
