/*
 * Stand-in for the Evernote service, which can't be reached from here: a small server on
 * 127.0.0.1 that speaks EDAM's Thrift binary protocol over HTTP POST at EvernoteSession's user-store
 * and note-store paths, built on evernote-api's own types. It answers only the calls the app
 * makes (getUser, listNotebooks, listTags, createNote) from the account it was started with and
 * from the notes stored since. Point the app at it with the system property
 * everform.evernote.host=127.0.0.1:PORT.
 */
package localevernote;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class LocalEvernoteServer {

    private final HttpServer mServer;
    private final String mUsername;
    private final List<Notebook> mNotebooks;
    private final List<Tag> mTags;
    private final List<Note> mNotes = new ArrayList<Note>();

    /**
     * Starts serving at once; port 0 takes any free port. One of the notebooks should be the
     * default, which receives notes that name no notebook.
     */
    public LocalEvernoteServer(int port, String username, List<Notebook> notebooks, List<Tag> tags)
            throws IOException {
        mUsername = username;
        mNotebooks = new ArrayList<Notebook>(notebooks);
        mTags = new ArrayList<Tag>(tags);
        mServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        mServer.createContext(EvernoteSession.USER_STORE_PATH, handler);
        mServer.createContext(EvernoteSession.NOTE_STORE_PATH, handler);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The notes that createNote stored, oldest first. */
    public synchronized List<Note> getNotes() {
        return new ArrayList<Note>(mNotes);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        try {
            TProtocol protocol = new TBinaryProtocol(
                    new StreamTransport(readAll(exchange.getRequestBody()), reply));
            call(protocol);
        } catch (TException e) {
            status = 400;
            reply.reset();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(status, reply.size() == 0 ? -1 : reply.size());
        if (reply.size() > 0) {
            exchange.getResponseBody().write(reply.toByteArray());
        }
        exchange.close();
    }

    /**
     * Reads one call (its arguments are the token as field 1 and, for createNote, the note as
     * field 2) and writes its reply: the result as field 0, or the thrown EDAM exception under
     * its field id.
     */
    private synchronized void call(TProtocol protocol) throws TException {
        TMessage message = protocol.readMessageBegin();
        String token = null;
        Note note = null;
        protocol.readStructBegin();
        for (TField field = protocol.readFieldBegin(); field.type != TType.STOP;
                field = protocol.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.STRING) {
                token = protocol.readString();
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                note = new Note();
                note.read(protocol);
            } else {
                TProtocolUtil.skip(protocol, field.type);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
        protocol.readMessageEnd();

        protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
        protocol.writeStructBegin(new TStruct(message.name + "_result"));
        try {
            // Any non-empty token is accepted here, whereas the Evernote service rejects tokens it
            // did not issue; only a missing or empty token gives this error.
            if (token == null || token.length() == 0) {
                EDAMUserException e = new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT);
                e.setParameter("authenticationToken");
                throw e;
            }
            if ("getUser".equals(message.name)) {
                // The user carries only its username, while the Evernote service's User also has
                // fields such as its id and privilege.
                User user = new User();
                user.setUsername(mUsername);
                writeField(protocol, 0, user);
            } else if ("listNotebooks".equals(message.name)) {
                writeList(protocol, mNotebooks);
            } else if ("listTags".equals(message.name)) {
                writeList(protocol, mTags);
            } else if ("createNote".equals(message.name) && note != null) {
                writeField(protocol, 0, createNote(note));
            } else {
                // Any other call, or createNote without a note, ends as HTTP 400 with an empty
                // body, while the Evernote service serves its whole UserStore and NoteStore API.
                throw new TException("Not served here: " + message.name);
            }
        } catch (EDAMUserException e) {
            writeField(protocol, 1, e);
        } catch (EDAMNotFoundException e) {
            writeField(protocol, 3, e);
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
    }

    private Note createNote(Note note) throws EDAMNotFoundException {
        // The note's content is stored unchecked, whereas the Evernote service validates it as
        // ENML and rejects invalid content with an EDAMUserException.
        Note stored = note.deepCopy();
        if (!stored.isSetNotebookGuid()) {
            for (Notebook notebook : mNotebooks) {
                if (notebook.isDefaultNotebook()) {
                    stored.setNotebookGuid(notebook.getGuid());
                }
            }
        } else if (findNotebook(stored.getNotebookGuid()) == null) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier("Note.notebookGuid");
            e.setKey(stored.getNotebookGuid());
            throw e;
        }
        if (stored.isSetTagNames()) {
            for (String name : stored.getTagNames()) {
                stored.addToTagGuids(findOrCreateTag(name).getGuid());
            }
        }
        long now = System.currentTimeMillis();
        stored.setGuid(UUID.randomUUID().toString());
        stored.setCreated(now);
        stored.setUpdated(now);
        mNotes.add(stored);
        return stored;
    }

    private Notebook findNotebook(String guid) {
        for (Notebook notebook : mNotebooks) {
            if (notebook.getGuid().equals(guid)) {
                return notebook;
            }
        }
        return null;
    }

    /** Tag names match without regard to case, as in Evernote. */
    private Tag findOrCreateTag(String name) {
        for (Tag tag : mTags) {
            if (tag.getName().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        Tag tag = new Tag();
        tag.setGuid(UUID.randomUUID().toString());
        tag.setName(name);
        mTags.add(tag);
        return tag;
    }

    private static void writeField(TProtocol protocol, int id, TBase<?> value) throws TException {
        protocol.writeFieldBegin(new TField("", TType.STRUCT, (short) id));
        value.write(protocol);
        protocol.writeFieldEnd();
    }

    private static void writeList(TProtocol protocol, List<? extends TBase<?>> values)
            throws TException {
        protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
        protocol.writeListBegin(new TList(TType.STRUCT, values.size()));
        for (TBase<?> value : values) {
            value.write(protocol);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The stream transport evernote-api lacks: reads the request, writes the reply. */
    private static final class StreamTransport extends TTransport {

        private final ByteArrayInputStream mIn;
        private final ByteArrayOutputStream mOut;

        StreamTransport(byte[] request, ByteArrayOutputStream reply) {
            mIn = new ByteArrayInputStream(request);
            mOut = reply;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            int n = mIn.read(buf, off, len);
            if (n < 0) {
                throw new TTransportException(TTransportException.END_OF_FILE);
            }
            return n;
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            mOut.write(buf, off, len);
        }
    }
}
