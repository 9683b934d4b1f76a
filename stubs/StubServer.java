/*
 * Stand-in for the chat server and its setup/registration web service, for running the client on this
 * machine only. Keeps accounts, contact lists, invitations, rooms, messages and files in memory.
 * Run: java stubs/StubServer.java <socketPort> <httpPort>   (listens on 127.0.0.1 only)
 * HTTP: any path; a query with type= is the setup service (getchl, getset, getpid), else the chat protocol.
 * Wire formats: requests as ConnectionWorker writes them, replies as ChatEvent.parse reads them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class StubServer {

    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Room> rooms = new HashMap<>();
    static final Map<Long, FileRec> files = new HashMap<>();
    static final Map<String, HttpSession> tokens = new HashMap<>();
    static int nextUser = 1000, nextRoom = 1;
    static long nextFile = 1;
    static int httpPort;

    /** The session whose request is being handled, and the pushes to it that must follow the reply. */
    static Session current;
    static List<byte[]> after = new ArrayList<>();

    static class Account {
        String login, password, userId, displayName, statusMessage = "", visibility = "0", mood = "0";
        int presence;
        long profileStamp = System.currentTimeMillis();
        byte[] backup = new byte[0];
        Session session;
        final Map<String, String[]> attrs = new HashMap<>();           // name -> {type, value}
        final Map<String, String> gateways = new HashMap<>();                // network type -> account name
        final Set<String> connected = new HashSet<>();                      // network types connected
        final Set<String> blocked = new HashSet<>();
        final Map<String, Entry> list = new LinkedHashMap<>();         // address -> entry
        final Map<String, String[]> invites = new LinkedHashMap<>();   // from -> invitation row
        final List<byte[]> offline = new ArrayList<>();                 // cm 9 frames kept while offline
    }

    static class Entry {
        String name, group;
        int type;
        boolean accepted;
        Entry(String name, String group, int type, boolean accepted) {
            this.name = name; this.group = group; this.type = type; this.accepted = accepted;
        }
    }

    static class Room {
        String address, name, owner;
        final Set<String> members = new LinkedHashSet<>();
    }

    static class FileRec {
        long id;
        String owner, name, mime;
        byte[] data;
        final Set<String> allowed = new HashSet<>();
    }

    static abstract class Session {
        Account acc;
        abstract void push(byte[] body);
        abstract void kill();
    }

    static class SocketSession extends Session {
        final Socket sock;
        final OutputStream out;
        SocketSession(Socket s) throws IOException { sock = s; out = new BufferedOutputStream(s.getOutputStream()); }
        synchronized void push(byte[] body) {
            try {
                out.write(("ln=" + body.length + "\0").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                kill();
            }
        }
        void kill() { try { sock.close(); } catch (IOException e) { } }
    }

    static class HttpSession extends Session {
        String token;
        final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        void push(byte[] body) { outbox.add(body); }
        void kill() { tokens.remove(token); }
    }

    // ---------------------------------------------------------------- encoding

    static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** Text reply: cm \0 rc [\1 text] { \0 row } with row values joined by \1. */
    static byte[] frame(int cm, int rc, String text, List<String[]> rows) {
        StringBuilder sb = new StringBuilder().append(cm).append('\0').append(rc);
        if (text != null && !text.isEmpty()) sb.append('\1').append(text);
        if (rows != null) for (String[] r : rows) sb.append('\0').append(String.join("\1", r));
        return utf(sb.toString());
    }

    static byte[] frame(int cm, String... row) { return frame(cm, 0, null, List.<String[]>of(row)); }

    static byte[] ok(int cm) { return frame(cm, 0, null, null); }

    static byte[] fail(int cm, int rc, String text) { return frame(cm, rc, text, null); }

    /** Binary reply record: type len tag (status | size data). */
    static byte[] record(int type, long tag, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(utf("27\0" + "0\0"));
        d.writeByte(type);
        d.writeInt(12 + (data == null ? 0 : data.length));
        d.writeLong(tag);
        d.writeInt(data == null ? 0 : data.length);
        if (data != null) d.write(data);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- pushes and rows

    static void push(Account a, byte[] body) {
        if (a.session == null) return;
        if (a.session == current) after.add(body); else a.session.push(body);
    }

    static boolean online(Account a) { return a.session != null && a.presence > 0; }

    static String[] contactRow(Account owner, String address) {
        Entry e = owner.list.get(address);
        Room room = rooms.get(address);
        if (room != null) return new String[]{address, e.name, e.group, "14", "1", "0", "", "", "0"};
        Account u = accounts.get(address);
        int presence = e.accepted && u != null && online(u) ? u.presence : 0;
        String status = u != null && e.accepted ? u.statusMessage : "";
        String mood = u != null && e.accepted ? u.mood : "0";
        return new String[]{address, e.name, e.group, String.valueOf(e.type), String.valueOf(presence), mood, status, "", "0"};
    }

    /** The contact of the gateway to network type t ("gw" + t, gateway flag 0x40000), online while connected. */
    static String[] gatewayRow(Account a, String t) {
        return new String[]{"gw" + t, a.gateways.get(t), "", t, a.connected.contains(t) ? "1" : "0", "0", "", "", "262144"};
    }

    /** Sends the row of u to every online account that lists u as accepted. */
    static void notifyWatchers(Account u) {
        for (Account w : accounts.values()) {
            Entry e = w.list.get(u.login);
            if (w.session != null && w != u && e != null && e.accepted) push(w, frame(7, 0, null, List.<String[]>of(contactRow(w, u.login))));
        }
    }

    static void pushRow(Account a, String address) {
        if (a.list.containsKey(address)) push(a, frame(7, 0, null, List.<String[]>of(contactRow(a, address))));
    }

    /** Delivers a message now, or keeps it until the receiver logs in. */
    static void deliver(Account to, String from, String text, String type, String flags, String... file) {
        List<String> row = new ArrayList<>(List.of(from, text, type, flags, String.valueOf(System.currentTimeMillis() / 1000)));
        row.addAll(List.of(file));
        byte[] body = frame(9, 0, null, List.<String[]>of(row.toArray(new String[0])));
        if (to.session != null) push(to, body); else to.offline.add(body);
    }

    static void invite(Account to, String[] row) {
        to.invites.put(row[0], row);
        if (to.session != null) push(to, frame(51, 0, null, List.<String[]>of(row)));
    }

    static String get(List<String> f, int i) { return i < f.size() ? f.get(i) : ""; }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    // ---------------------------------------------------------------- requests

    /** Handles one request of session s and returns its reply. */
    static byte[] handle(Session s, int cm, List<String> f, byte[] bin) throws IOException {
        Account me = s.acc;
        if (me == null && cm != 1 && cm != 11) return fail(cm, 42, "Not logged in");
        switch (cm) {
            case 1:
            case 11: {
                String login = get(f, 0), pass = get(f, 1);
                if (cm == 11) {
                    if (accounts.containsKey(login)) return fail(cm, 3, "Name already taken");
                    if (!login.matches("[A-Za-z0-9._-]{3,20}")) return fail(cm, 3, "Invalid name");
                    me = new Account();
                    me.login = login;
                    me.password = pass;
                    me.userId = String.valueOf(nextUser++);
                    me.displayName = get(f, 3).isEmpty() ? login : get(f, 3);
                    accounts.put(login, me);
                } else {
                    me = accounts.get(login);
                    if (me == null || !me.password.equals(pass)) return fail(cm, 3, "Wrong name or password");
                }
                if (me.session != null && me.session != s) { Session old = me.session; me.session = null; old.acc = null; old.kill(); }
                s.acc = me;
                me.session = s;
                me.presence = 1;
                if (s instanceof HttpSession) {
                    HttpSession h = (HttpSession) s;
                    h.token = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
                    tokens.put(h.token, h);
                }
                String token = s instanceof HttpSession ? ((HttpSession) s).token : "sock" + me.userId;
                List<String[]> list = new ArrayList<>();
                for (String a : me.list.keySet()) list.add(contactRow(me, a));
                list.add(new String[]{"help", "Help", "", "0", "1", "0", "", "", "4096"}); // the help contact
                for (String t : me.gateways.keySet()) list.add(gatewayRow(me, t));
                after.add(frame(3, 0, null, list));
                if (cm == 11) after.add(frame(9, "help", "Welcome. Send .help for help.", "1", "0", String.valueOf(System.currentTimeMillis() / 1000)));
                if (!me.invites.isEmpty()) after.add(frame(51, 0, null, new ArrayList<>(me.invites.values())));
                after.addAll(me.offline);
                me.offline.clear();
                notifyWatchers(me);
                return frame(cm, me.userId, token, String.valueOf(System.currentTimeMillis() / 1000),
                             String.valueOf(me.profileStamp), "1", "", "0", "1", "600000",
                             me.visibility.equals("1") ? "1" : "0", me.login, me.displayName);
            }
            case 2:
                logout(s);
                return ok(2);
            case 6:
            case 52: {
                String name = cm == 6 ? get(f, 0) : get(f, 1), addr = cm == 6 ? get(f, 1) : get(f, 0);
                String group = get(f, 2), message = cm == 6 ? get(f, 4) : "";
                int type = cm == 6 ? num(get(f, 3)) : 0;
                Room room = rooms.get(addr);
                if (cm == 52 && room != null && me.invites.remove(addr) != null) {
                    room.members.add(me.login);
                    me.list.put(addr, new Entry(room.name, group, 14, true));
                    pushRow(me, addr);
                    for (String m : room.members)
                        if (!m.equals(me.login)) deliver(accounts.get(m), addr, me.displayName + " joined", "1", "0");
                    return ok(cm);
                }
                Account u = accounts.get(addr);
                if (u == null || u == me) return fail(cm, 20, "Unknown address " + addr);
                Entry e = me.list.get(addr);
                if (e != null) {
                    e.name = name.isEmpty() ? e.name : name;
                    e.group = group;
                    e.type = type;
                } else {
                    Entry theirs = u.list.get(me.login);
                    boolean mutual = theirs != null || me.invites.containsKey(addr);
                    me.list.put(addr, e = new Entry(name.isEmpty() ? u.displayName : name, group, type, mutual));
                    me.invites.remove(addr);
                    if (mutual) {
                        if (theirs == null) u.list.put(me.login, theirs = new Entry(me.displayName, "", 0, true));
                        theirs.accepted = true;
                        u.invites.remove(me.login);
                        pushRow(u, me.login);
                    } else if (!u.blocked.contains(me.login)) {
                        invite(u, new String[]{me.login, me.displayName, "", "0", message, ""});
                    }
                }
                pushRow(me, addr);
                return ok(cm);
            }
            case 8:
                me.invites.remove(get(f, 0));
                me.list.remove(get(f, 0));
                return ok(8);
            case 5: {
                String addr = get(f, 1);
                me.list.remove(addr);
                Room room = rooms.get(addr);
                if (room != null) room.members.remove(me.login);
                return frame(5, addr);
            }
            case 33: {
                String addr = get(f, 0);
                me.blocked.add(addr);
                me.list.remove(addr);
                me.invites.remove(addr);
                return frame(33, addr);
            }
            case 29:
            case 30: {
                int n = num(get(f, 1));
                String first = get(f, 3);
                for (int i = 0; i < n; i++) {
                    String addr = get(f, 2 + 2 * i);
                    Entry e = me.list.get(addr);
                    if (e == null) continue;
                    e.group = cm == 29 ? get(f, 0) : "";
                    pushRow(me, addr);
                }
                return cm == 29 ? ok(29) : frame(30, first);
            }
            case 10: {
                String r = send(me, get(f, 0), get(f, 1), get(f, 2), get(f, 3));
                return r == null ? ok(10) : fail(10, 15, r);
            }
            case 34: {
                int n = num(get(f, 1));
                for (int i = 0; i < n; i++) send(me, get(f, 2 + i), get(f, 2 + n), get(f, 3 + n), get(f, 4 + n));
                return ok(34);
            }
            case 44:
            case 45: {
                Room room;
                if (cm == 44) {
                    room = new Room();
                    room.address = "room" + nextRoom++;
                    room.name = get(f, 0);
                    room.owner = me.login;
                    room.members.add(me.login);
                    rooms.put(room.address, room);
                    me.list.put(room.address, new Entry(room.name, "", 14, true));
                } else {
                    room = rooms.get(get(f, 0));
                    if (room == null || !room.members.contains(me.login)) return fail(45, 20, "Unknown room");
                }
                int n = num(get(f, 1));
                for (int i = 0; i < n; i++) {
                    Account u = accounts.get(get(f, 2 + i));
                    if (u != null && !u.blocked.contains(me.login) && !room.members.contains(u.login))
                        invite(u, new String[]{room.address, room.name, "", "14", get(f, 2 + n), me.displayName});
                }
                if (cm == 45) return ok(45);
                pushRow(me, room.address);
                return frame(44, room.name, room.address);
            }
            case 57: {
                String addr = get(f, 0);
                Account u = addr.equals(me.login) || addr.equals(me.userId) ? me : accounts.get(addr);
                Entry e = me.list.get(addr);
                Room room = rooms.get(addr);
                if (u != me && (e == null || !e.accepted)) u = null;
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[]{addr});
                int n = num(get(f, 1));
                for (int i = 0; i < n; i++) {
                    String name = get(f, 2 + i);
                    String[] a = u == null ? null : u.attrs.get(name);
                    String type = a == null ? "10" : a[0], value = a == null ? "" : a[1];
                    if (u != null && name.equals("lastmodified")) value = String.valueOf(u.profileStamp);
                    if (u != null && name.equals("statusmsg")) value = u.statusMessage;
                    if (name.equals("fullname") && value.isEmpty()) value = u != null ? u.displayName : room != null ? room.name : "";
                    if (u != null && u != me && name.equals("mobilenumber") && u.attrs.containsKey("hidenumber")
                            && "1".equals(u.attrs.get("hidenumber")[1])) value = "";
                    rows.add(new String[]{name, type, value});
                }
                return frame(57, 0, null, rows);
            }
            case 58: {
                List<String> known = List.of("fullname", "firstname", "lastname", "title", "email", "mobilenumber",
                                             "birthdate", "gender", "hidenumber", "statusmsg", "avatarid", "/client/settings");
                int count = num(get(f, 1));
                if (f.size() - 2 == 3 * count) {
                    for (int i = 0; i < count; i++) {
                        String name = get(f, 2 + 3 * i);
                        if (!known.contains(name)) return fail(58, 20, name);
                        me.attrs.put(name, new String[]{get(f, 3 + 3 * i), get(f, 4 + 3 * i)});
                        if (name.equals("statusmsg")) me.statusMessage = get(f, 4 + 3 * i);
                        if (name.equals("fullname") && !get(f, 4 + 3 * i).isEmpty()) me.displayName = get(f, 4 + 3 * i);
                    }
                    if (count > 0) me.profileStamp = System.currentTimeMillis();
                }
                return frame(58, String.valueOf(me.profileStamp));
            }
            case 60:
                me.presence = Math.max(1, num(get(f, 0)));
                notifyWatchers(me);
                return ok(60);
            case 61:
                me.statusMessage = get(f, 0);
                me.visibility = get(f, 1);
                if (f.size() > 2) me.mood = get(f, 2);   // the mood id, sent when the mood changes
                notifyWatchers(me);
                return ok(61);
            case 31:   // the status message
                me.statusMessage = get(f, 0);
                notifyWatchers(me);
                return ok(31);
            case 54:
                if (get(f, 1).isEmpty()) me.gateways.remove(get(f, 3)); else me.gateways.put(get(f, 3), get(f, 0));
                if (!get(f, 1).isEmpty()) push(me, frame(7, 0, null, List.<String[]>of(gatewayRow(me, get(f, 3)))));
                return ok(54);
            case 27:
                return files(me, bin);
            default: // 17, 1000 and notices (35, 41, 55, 56)
                return ok(cm);
        }
    }

    /** Sends one message; returns null when delivered, else the failure text. */
    static String send(Account me, String to, String text, String type, String flags) {
        Room room = rooms.get(to);
        if (room != null && room.members.contains(me.login)) {
            if (text.equals(".list")) {
                List<String> names = new ArrayList<>();
                for (String m : room.members) names.add(accounts.get(m).displayName);
                deliver(me, to, "The following users are in this MultiMx:\n" + String.join("\n", names) + "\nTotal: " + names.size(), "1", "0");
            } else if (text.startsWith(".kick ") && me.login.equals(room.owner)) {
                for (String m : new ArrayList<>(room.members))
                    if (accounts.get(m).displayName.equals(text.substring(6).trim())) { room.members.remove(m); accounts.get(m).list.remove(to); }
            } else {
                for (String m : room.members)
                    if (!m.equals(me.login)) deliver(accounts.get(m), to, me.displayName + ": " + text, type, flags);
            }
            return null;
        }
        if (to.startsWith("gw") && me.gateways.containsKey(to.substring(2))) {   // "5" connect, "4" disconnect
            if (text.equals("5")) me.connected.add(to.substring(2)); else if (text.equals("4")) me.connected.remove(to.substring(2));
            deliver(me, to, me.connected.contains(to.substring(2)) ? "STATUS: Online" : "STATUS: Offline", "1", "0");
            return null;
        }
        if (to.equals("help")) {
            deliver(me, to, text.equals(".help") ? "Help: send a message to a contact from its chat; Options opens the menu." : "Send .help for help.", "1", "0");
            return null;
        }
        Account u = accounts.get(to);
        Entry e = u == null ? null : u.list.get(me.login);
        if (e == null || !e.accepted || u.blocked.contains(me.login)) return "Cannot deliver to " + to;
        deliver(u, me.login, text, type, flags);
        return null;
    }

    /** Binary file records (cm 27). */
    static byte[] files(Account me, byte[] bin) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(bin));
        int type = d.readUnsignedByte();
        int len = d.readInt();
        switch (type) {
            case 10: {
                int alloc = d.readInt();
                List<String> to = new ArrayList<>();
                for (int n = d.readUnsignedShort(); n > 0; n--) to.add(d.readUTF());
                FileRec file = new FileRec();
                file.name = d.readUTF();
                file.mime = d.readUTF();
                d.readUTF(); // hash
                d.readInt(); // tag
                if (alloc > 150000) return fail(27, 20, "File too large");
                file.data = d.readNBytes(alloc);
                file.id = nextFile++;
                file.owner = me.login;
                files.put(file.id, file);
                for (String a : to) offer(me, a, file);
                return record(10, file.id, null);
            }
            case 11: {
                long tag = d.readLong();
                FileRec file = files.get(tag);
                if (file == null || !file.owner.equals(me.login) && !file.allowed.contains(me.login)) return fail(27, 20, "File not found");
                for (int n = d.readUnsignedShort(); n > 0; n--) offer(me, d.readUTF(), file);
                return record(11, tag, null);
            }
            case 8: {
                long tag = d.readLong();
                FileRec file = files.get(tag);
                if (file == null || !file.owner.equals(me.login) && !file.allowed.contains(me.login)) return fail(27, 20, "File not found");
                return record(8, tag, file.data);
            }
            case 7: {
                long tag = d.readLong();
                FileRec file = files.get(tag);
                if (file != null) file.allowed.remove(me.login);
                return record(7, tag, null);
            }
            case 9:
                return record(9, d.readLong(), null);
            case 13: {
                d.readLong();
                int size = d.readInt();
                d.readInt();
                if (size > 0) { me.backup = d.readNBytes(size); return record(13, 0, null); }
                return record(13, 0, me.backup);
            }
            default:
                return fail(27, 20, "Not supported");
        }
    }

    static void offer(Account me, String address, FileRec file) {
        Account u = accounts.get(address);
        if (u == null || u.blocked.contains(me.login)) return;
        file.allowed.add(address);
        deliver(u, me.login, file.name, "3", "0", String.valueOf(file.id), file.name, file.mime,
                String.valueOf(file.data.length), "");
    }

    static void logout(Session s) {
        Account a = s.acc;
        if (a == null) return;
        s.acc = null;
        if (a.session == s) {
            a.session = null;
            a.presence = 0;
            notifyWatchers(a);
        }
        if (s instanceof HttpSession) s.kill();
    }

    // ---------------------------------------------------------------- request decoding

    /** Runs a request under the lock; returns the reply followed by the pushes to the requester. */
    static List<byte[]> run(Session s, int cm, List<String> f, byte[] bin) {
        synchronized (LOCK) {
            current = s;
            after = new ArrayList<>();
            List<byte[]> out = new ArrayList<>();
            try {
                out.add(handle(s, cm, f, bin));
            } catch (Exception e) {
                out.add(fail(cm, 20, "Bad request"));
            }
            out.addAll(after);
            current = null;
            System.out.println((s.acc != null ? s.acc.login : "-") + " cm=" + cm + " " + String.join("|", f));
            return out;
        }
    }

    static List<String> split(String ms) {
        return ms == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ms.split("\1", -1)));
    }

    static void serveSocket(Socket sock) {
        try {
            SocketSession s = new SocketSession(sock);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            while (true) {
                StringBuilder head = new StringBuilder();
                int ch;
                while ((ch = in.read()) > 0) head.append((char) ch);
                if (ch < 0 || !head.toString().startsWith("ln=")) break;
                byte[] body = in.readNBytes(Integer.parseInt(head.substring(3)));
                int cm = 0, pos = 0;
                String ms = null;
                byte[] bin = null;
                while (pos < body.length) {
                    int end = pos;
                    while (end < body.length && body[end] != 0) end++;
                    String rec = new String(body, pos, end - pos, StandardCharsets.UTF_8);
                    if (rec.startsWith("cm=")) cm = num(rec.substring(3).split(";")[0]);
                    if (rec.startsWith("ms=") && cm == 27) { bin = Arrays.copyOfRange(body, pos + 3, body.length); break; }
                    if (rec.startsWith("ms=")) ms = rec.substring(3);
                    pos = end + 1;
                }
                if (ms != null) ms = ms.replaceAll(";laddr=.*$", "");
                for (byte[] out : run(s, cm, split(ms), bin)) s.push(out);
            }
        } catch (Exception e) {
        }
        try { sock.close(); } catch (IOException e) { }
        synchronized (LOCK) {
            for (Account a : accounts.values())
                if (a.session instanceof SocketSession && ((SocketSession) a.session).sock == sock) logout(a.session);
        }
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) m.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void answer(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static void chat(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        int cm = num(q.getOrDefault("cm", "0"));
        byte[] bin = cm == 27 ? x.getRequestBody().readAllBytes() : null;
        HttpSession s;
        synchronized (LOCK) {
            String sv = q.getOrDefault("s", "");
            s = cm == 1 || cm == 11 ? new HttpSession() : tokens.get(sv.contains("\1") ? sv.substring(0, sv.indexOf('\1')) : sv);
            if (s == null) { answer(x, fail(cm, 42, "Not logged in")); return; }
            if ((cm == 17 || cm == 1000) && !s.outbox.isEmpty()) { answer(x, s.outbox.poll()); return; }
        }
        String ms = q.get("ms");
        List<byte[]> out = run(s, cm, split(ms == null ? null : ms.replaceAll(";laddr=.*$", "")), bin);
        synchronized (LOCK) {
            for (int i = 1; i < out.size(); i++) s.push(out.get(i));
        }
        answer(x, out.get(0));
    }

    static final String KEY = "482963";   // shown as the form title; the user types it as the activation code

    static void setup(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String reply;
        if ("getchl".equals(q.get("type"))) {
            String countries = "true".equals(q.get("getco")) ? "South Africa|ZA,Kenya|KE" : "";
            boolean ke = "KE".equals(q.get("cc")) || "Kenya".equals(q.get("cc"));   // the country asked for, by code or name
            reply = String.join(";", "0", "http://127.0.0.1:" + httpPort + x.getRequestURI().getPath(), "sid1", KEY, countries, "",
                                ke ? "KE" : "ZA", ke ? "Kenya" : "ZA", ke ? "English|Swahili" : "English|Afrikaans", ke ? "254" : "27",
                                "English", ke ? "254" : "27", "0", ke ? "Nairobi|Mombasa" : "Gauteng|Western Cape", ke ? "Nairobi" : "Gauteng");
        } else if ("getpid".equals(q.get("type")) && !KEY.equals(q.get("chr"))) {
            reply = "1;" + KEY;   // wrong activation code: a new key is issued
        } else { // getset and getpid
            reply = "0;supplier;pkg;127.0.0.1;27;inst;0;English;X;;;params;;true";
        }
        System.out.println("http " + x.getRequestURI());
        answer(x, utf(reply));
    }

    /** Test control: /ctl?drop=LOGIN ends that user's session and cuts its connection. */
    static void control(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        synchronized (LOCK) {
            Account a = accounts.get(q.getOrDefault("drop", ""));
            if (a != null && a.session != null) { Session old = a.session; logout(old); old.kill(); }
        }
        answer(x, utf("ok"));
    }

    public static void main(String[] args) throws Exception {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 9119;
        httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9080;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", x -> {   // any path: setup requests carry type=, chat requests cm=
            String q = x.getRequestURI().getRawQuery();
            if (x.getRequestURI().getPath().endsWith("/statuses/update.xml")) answer(x, utf("<status/>"));
            else if (x.getRequestURI().getPath().equals("/ctl")) control(x);
            else if (q != null && q.contains("type=")) setup(x);
            else chat(x);
        });
        http.start();
        ServerSocket server = new ServerSocket(socketPort, 50, lo);
        System.out.println("stand-in server on 127.0.0.1: socket " + socketPort + ", http " + httpPort);
        while (true) {
            Socket sock = server.accept();
            new Thread(() -> serveSocket(sock)).start();
        }
    }
}
