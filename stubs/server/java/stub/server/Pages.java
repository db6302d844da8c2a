package stub.server;

import com.google.gson.JsonObject;

/**
 * The web pages the app opens in its WebViews, written from the server's state: the user page
 * (verification), feedback, the user agreement, organization and advert pages, the device check
 * page of safe-login code 99, and the assistant icons.
 */
final class Pages {

    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    /** The page for the path, or null when the path is no page. */
    Out handle(Req req, String path) {
        synchronized (store) {
            String user = store.sessions.get(req.cookie("SESSION"));
            switch (path) {
                case "/app/user/get-user-page":
                    return userPage(user);
                case "/h5/user/feed-back":
                    return feedback(req, user);
                case "/prod/resources/SI/protocol.html":
                    return page("User agreement", "<p>By signing in you agree to use the remote consultation service for"
                            + " medical work only and to keep patient data confidential.</p>");
                case "/html5/pages/docthealth":
                    return healthResults(user);
                case "/app/user/verify-device":
                    return page("Verify this device", "<p>This account signs in with a password only on devices it has"
                            + " used before. Sign in once with an SMS code on this device ("
                            + esc(req.param("deviceId", "")) + ").</p>");
                default:
                    break;
            }
            if (path.startsWith("/assistant/")) {
                Store.StoredFile f = store.files.get(path.substring("/assistant/".length()));
                return f == null ? Out.notFound(path) : Out.bytes(f.contentType, f.data);
            }
            if (path.startsWith("/pages/org/") && path.endsWith(".html")) {
                String no = path.substring("/pages/org/".length(), path.length() - 5);
                JsonObject org = store.organizations.get(no);
                if (org == null) {
                    return Out.notFound(path);
                }
                StringBuilder list = new StringBuilder("<ul>");
                for (JsonObject h : store.hospitals.values()) {
                    if (no.equals(Store.str(h, "organizationNo", ""))) {
                        list.append("<li>").append(esc(Store.str(h, "name", ""))).append("</li>");
                    }
                }
                return page(no, "<img src=\"" + esc(Store.str(org, "imageUrl", "")) + "\"/>" + list + "</ul>");
            }
            if (path.startsWith("/pages/lab/") && path.endsWith(".html")) {
                String id = path.substring("/pages/lab/".length(), path.length() - 5);
                for (JsonObject l : store.laboratories) {
                    if (id.equals(Store.str(l, "id", ""))) {
                        return page(Store.str(l, "name", ""), "<img src=\"" + esc(Store.str(l, "iconUrl", "")) + "\"/><p>"
                                + esc(Store.str(l, "description", "")) + "</p>");
                    }
                }
                return Out.notFound(path);
            }
            if (path.equals("/pages/advert.html")) {
                return page("Advert", "<img src=\"" + esc(store.fileUrl(Store.str(store.indexImage, "image", ""))) + "\"/>");
            }
            if (path.startsWith("/pages/video/") && path.endsWith(".html")) {
                JsonObject v = store.videos.get(path.substring("/pages/video/".length(), path.length() - 5));
                if (v == null) {
                    return Out.notFound(path);
                }
                return page(Store.str(v, "name", ""), "<video controls poster=\"" + esc(Store.str(v, "iconurl", "")) + "\" src=\""
                        + esc(Store.str(v, "rsurl", "")) + "\"></video><p>" + Store.lng(v, "readCount") + " views</p>");
            }
            return null;
        }
    }

    /**
     * The filled-in follow-up forms of the doctor's ward patients. The app opens
     * docthealth#/healthresult?id=..&patientId=..; the part after '#' never reaches the server,
     * so the page holds every form the doctor may see and its script shows the one named there.
     */
    private Out healthResults(String user) {
        if (user == null) {
            return page("Sign in first", "<p>Your session has ended.</p>");
        }
        String hid = Store.str(store.doctors.get(user), "hospitalId", "");
        StringBuilder body = new StringBuilder();
        for (JsonObject p : store.wardPatients.values()) {
            if (!Store.arr(p, "doctors").contains(new com.google.gson.JsonPrimitive(user)) && !hid.equals(Store.str(p, "hid", ""))) {
                continue;
            }
            for (com.google.gson.JsonElement h : Store.arr(p, "healthData")) {
                for (com.google.gson.JsonElement re : Store.arr(h.getAsJsonObject(), "records")) {
                    JsonObject r = re.getAsJsonObject();
                    body.append("<section class=\"form\" data-id=\"").append(esc(Store.str(r, "id", ""))).append("\"><h3>")
                            .append(esc(Store.str(r, "title", ""))).append("</h3><p>").append(esc(Store.str(p, "patientName", "")))
                            .append(", ").append(esc(Store.formatTime(Store.lng(r, "date")))).append("</p><table>");
                    if (r.has("values")) {
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> v : r.getAsJsonObject("values").entrySet()) {
                            body.append("<tr><td>").append(esc(v.getKey())).append("</td><td>")
                                    .append(esc(v.getValue().getAsString())).append("</td></tr>");
                        }
                    }
                    body.append("</table></section>");
                }
            }
        }
        body.append("<script>var m=/[?&]id=([^&]*)/.exec(location.hash);if(m){var s=document.querySelectorAll('section.form');")
                .append("for(var i=0;i<s.length;i++){s[i].style.display=s[i].getAttribute('data-id')==decodeURIComponent(m[1])?'':'none';}}</script>");
        return page("Health result", body.toString());
    }

    private Out userPage(String user) {
        if (user == null) {
            return page("Sign in first", "<p>Your session has ended.</p><button onclick=\"HttpAction.logout()\">Sign in</button>");
        }
        JsonObject d = store.doctors.get(user);
        String status = Store.str(d, "checkStatus", "NOT_CHECK");
        StringBuilder body = new StringBuilder();
        body.append("<p>Name: ").append(esc(Store.str(d, "name", ""))).append("</p>");
        body.append("<p>Phone: ").append(esc(Store.str(d, "phone", ""))).append("</p>");
        body.append("<p>Hospital: ").append(esc(Store.str(store.hospitalRef(Store.str(d, "hospitalId", "")), "name", ""))).append("</p>");
        body.append("<p>Verification: ").append(esc(status)).append("</p>");
        if ("NOT_CHECK".equals(status)) {
            body.append("<button onclick=\"HttpAction.submit(true)\">Submit for verification</button>");
            body.append("<button onclick=\"HttpAction.skip()\">Later</button>");
        } else {
            body.append("<button onclick=\"HttpAction.skipHomePage()\">Home</button>");
        }
        return page("My page", body.toString());
    }

    private Out feedback(Req req, String user) {
        if ("POST".equals(req.method)) {
            JsonObject f = new JsonObject();
            f.addProperty("id", store.nextId());
            f.addProperty("doctor", user == null ? "" : user);
            f.addProperty("content", req.param("content", ""));
            f.addProperty("contact", req.param("contact", ""));
            f.addProperty("time", System.currentTimeMillis());
            store.feedbacks.add(f);
        }
        StringBuilder body = new StringBuilder();
        body.append("<form method=\"post\"><textarea name=\"content\"></textarea><input name=\"contact\"/>")
                .append("<button type=\"submit\">Send</button></form>");
        int mine = 0;
        for (JsonObject f : store.feedbacks) {
            if (user != null && user.equals(Store.str(f, "doctor", ""))) {
                mine++;
            }
        }
        body.append("<p>Feedback sent: ").append(mine).append("</p>");
        return page("Feedback", body.toString());
    }

    private static Out page(String title, String body) {
        return Out.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
