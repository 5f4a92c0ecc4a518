/*
 * Defines an immutable protobuf-lite message with three fields: an int as field 1, a string as
 * field 2 and a repeated message list as field 3. dynamicMethod dispatches on a MethodToInvoke
 * value to create instances and builders, merge two messages, parse from a stream, or return the
 * shared default instance and parser. writeTo and getSerializedSize walk the same fields in the
 * same order and skip the same default values, so the size reported matches the bytes written.
 */
package app.proto.items;

import b.c.f.CodedInputStream;
import b.c.f.CodedOutputStream;
import b.c.f.ExtensionRegistryLite;
import b.c.f.GeneratedMessageLite;
import b.c.f.Internal;
import b.c.f.InvalidProtocolBufferException;
import b.c.f.Parser;
import b.c.f.e_2;

import java.io.IOException;

public final class ItemMessage extends GeneratedMessageLite<ItemMessage, ItemMessage.Builder> implements ItemMessageOrBuilder {
    private int bitField;
    /**
     * The one shared default instance, with number_ at 0, name_ empty and items_ empty; both the
     * Builder and the parser are created from it.
     */
    private static final ItemMessage defaultInstance = new ItemMessage();
    /**
     * Created lazily under GET_PARSER; volatile, so a thread that sees it non-null also sees the
     * fully built parser.
     */
    private static volatile Parser<ItemMessage> parser;

    public static ItemMessage getDefaultInstance() {
        return defaultInstance;
    }

    public static Parser<ItemMessage> getParser() {
        return defaultInstance.getParserForType();
    }

    private ItemMessage() {
    }

    static {
        // Runs after defaultInstance is assigned, because static initializers run in the order
        // they appear in the source.
        defaultInstance.e();
    }

    private int number_;

    private String name_ = "";
    public String getName() {
        return name_;
    }

    private Internal.ProtobufList<e_2> items_ =
            GeneratedMessageLite.d();

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ItemMessage();
            }
            case IS_INITIALIZED: {
                return defaultInstance;
            }
            case MAKE_IMMUTABLE: {
                items_.a();
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor =
                        (GeneratedMessageLite.Visitor) arg0;
                ItemMessage other = (ItemMessage) arg1;
                // Each scalar goes to the visitor with a flag per side that is true only for a
                // non-default value, meaning a non-zero number or a non-empty name.
                number_ = visitor.a(number_ != 0, number_,
                        other.number_ != 0, other.number_);
                name_ = visitor.a(!name_.isEmpty(), name_,
                        !other.name_.isEmpty(), other.name_);
                items_= visitor.a(items_, other.items_);
                // bitField is OR-ed in only for the visitor held in MergeFromVisitor.a; with any
                // other visitor it stays as it was.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.a) {
                    bitField |= other.bitField;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.n();
                        // Tags follow the protobuf wire format, field number shifted left by three
                        // plus wire type: 8 is field 1 as a varint (1<<3|0), 18 is field 2
                        // length-delimited (2<<3|2), 26 is field 3 length-delimited (3<<3|2).
                        switch (tag) {
                            // No field can produce a zero tag, since field numbers start at 1, so
                            // a zero tag ends the loop.
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                number_ = input.f();
                                break;
                            }
                            case 18: {
                                name_ = input.m();
                                break;
                            }
                            case 26: {
                                if (!items_.b()) {
                                    items_ =
                                    GeneratedMessageLite.a(items_);
                                }
                                // Each occurrence of tag 26 appends one element, so repeated items
                                // keep their order in the stream.
                                items_.add(
                                        input.a(e_2.i(), extensionRegistry));
                                break;
                            }
                            default: {
                                // Any other tag is passed to input.e; parsing stops when that
                                // returns false and otherwise goes on to the next tag.
                                if (!input.e(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Both kinds of failure leave the loop as a RuntimeException wrapping an
                        // InvalidProtocolBufferException; an IOException is first turned into one
                        // that carries its message.
                        e.a(this);
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        InvalidProtocolBufferException wrapped =
                                new InvalidProtocolBufferException(
                                        e.getMessage());
                        wrapped.a(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                // parsing done: falls through to return the default instance
            }
            case GET_DEFAULT_INSTANCE: {
                return defaultInstance;
            }
            case GET_PARSER: {
                // Checked again inside the lock so that two threads racing here build only one
                // parser.
                if (parser == null) {
                    synchronized (ItemMessage.class) {
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Default values are not written, so the default instance serializes to zero bytes.
        if (number_ != 0) {
            output.e(1, number_);
        }
        if (!name_.isEmpty()) {
            output.b(2, getName());
        }
        for (int i = 0; i < items_.size(); i++) {
            output.b(3, items_.get(i));
        }
    }

    @Override
    public int getSerializedSize() {
        // A stored value other than -1 is returned without recomputing; otherwise the size is
        // summed field by field under the same skip rules as writeTo and stored for the next call.
        int size = c;
        if (size != -1) return size;

        size = 0;
        if (number_ != 0) {
            size += CodedOutputStream
                    .b(1, number_);
        }
        if (!name_.isEmpty()) {
            size += CodedOutputStream
                    .a(2, getName());
        }
        for (int i = 0; i < items_.size(); i++) {
            size += CodedOutputStream
                    .a(3, items_.get(i));
        }

        c = size;
        return size;
    }
    public static final class Builder extends
            GeneratedMessageLite.Builder<ItemMessage, Builder> implements
            ItemMessageOrBuilder{

        /**
         * Private, so in this class builders come only from the NEW_BUILDER case, each starting
         * from defaultInstance.
         */
        private Builder() {
            super(defaultInstance);
        }

    }
}
