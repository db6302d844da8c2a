/*
 * Answers page paths from the shared Store while holding its lock and finds the doctor through the
 * SESSION cookie; handle returns null for paths it does not serve, and an accepted post to the
 * user or feedback page changes the store before the page is drawn.
 */
package stub.server;

import com.google.gson.JsonObject;

/**
 * The web pages the app opens in its WebViews, written from the server's state: the user page
 * (verification), feedback, the user agreement, organization and advert pages, AI screening notice
 * pages, the device check page of safe-login code 99, and the assistant icons.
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
                    return userPage(req, user);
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
            if (path.startsWith("/pages/ai/") && path.endsWith(".html")) {
                return aiNotice(user, path);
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

    /**
     * The page of an AI screening notice (its aiUrl) for the doctor it was sent to: the finding and
     * the experts who can read it, each opening their page or a consultation request through the
     * app's HttpAction bridge.
     */
    private Out aiNotice(String user, String path) {
        if (user == null) {
            return page("Sign in first", "<p>Your session has ended.</p><button onclick=\"HttpAction.returnLogin()\">Sign in</button>");
        }
        for (JsonObject n : store.notices) {
            if (!user.equals(Store.str(n, "receiverId", "")) || !"AI_SCREEING_NOTICE".equals(Store.str(n, "type", ""))
                    || !path.equals(java.net.URI.create(Store.str(n, "aiUrl", "")).getPath())) {
                continue;
            }
            com.google.gson.JsonArray experts = new com.google.gson.JsonArray();
            StringBuilder body = new StringBuilder("<p>").append(esc(Store.str(n, "pushContent", ""))).append("</p><p>")
                    .append(esc(Store.formatTime(Store.lng(n, "time")))).append("</p><h3>Experts</h3><ul>");
            for (JsonObject d : store.doctors.values()) {
                if (!Store.bool(d, "isExpert") || !"PASS_CHECK".equals(Store.str(d, "checkStatus", "")) || user.equals(Store.str(d, "key", ""))) {
                    continue;
                }
                String hospital = Store.str(store.hospitalRef(Store.str(d, "hospitalId", "")), "name", "");
                com.google.gson.JsonArray args = new com.google.gson.JsonArray();
                args.add(Store.str(d, "hospitalId", ""));
                args.add(hospital);
                args.add(Store.str(d, "id", ""));
                args.add(Store.str(d, "name", ""));
                args.add(Store.str(d, "icon", ""));
                args.add(store.deptRefs(d).toString());
                int i = experts.size();
                experts.add(args);
                body.append("<li>").append(esc(Store.str(d, "name", ""))).append(", ").append(esc(hospital))
                        .append(" <button onclick=\"call('openDoctorPage',").append(i).append(")\">Doctor page</button>")
                        .append("<button onclick=\"call('sendConsultation',").append(i).append(")\">Request consultation</button></li>");
            }
            body.append("</ul><script>var experts=").append(experts.toString().replace("</", "<\\/"))
                    .append(";function call(f,i){var e=experts[i];HttpAction[f](e[0],e[1],e[2],e[3],e[4],e[5]);}</script>");
            return page(Store.str(n, "itemTitle", ""), body.toString());
        }
        return Out.notFound(path);
    }

    private Out userPage(Req req, String user) {
        if (user == null) {
            return page("Sign in first", "<p>Your session has ended.</p><button onclick=\"HttpAction.logout()\">Sign in</button>");
        }
        JsonObject d = store.doctors.get(user);
        StringBuilder body = new StringBuilder();
        // The verification form: its post puts the doctor under review, then the page hands over to the app.
        if ("POST".equals(req.method) && "NOT_CHECK".equals(Store.str(d, "checkStatus", "NOT_CHECK"))) {
            if (req.param("name", "").trim().isEmpty() || req.file("licence") == null || req.file("licence").data.length == 0) {
                body.append("<p>Please give your name and a photo of your licence.</p>");
            } else {
                d.addProperty("name", req.param("name").trim());
                d.addProperty("title", req.param("title", Store.str(d, "title", "")));
                Req.Part licence = req.file("licence");
                d.addProperty("licence", store.storeFile("licence-" + user, licence.fileName, licence.contentType, licence.data));
                d.addProperty("checkStatus", "CHECKING");
                body.append("<script>HttpAction.submit(true)</script>");
            }
        }
        String status = Store.str(d, "checkStatus", "NOT_CHECK");
        body.append("<p>Name: ").append(esc(Store.str(d, "name", ""))).append("</p>");
        body.append("<p>Phone: ").append(esc(Store.str(d, "phone", ""))).append("</p>");
        body.append("<p>Hospital: ").append(esc(Store.str(store.hospitalRef(Store.str(d, "hospitalId", "")), "name", ""))).append("</p>");
        body.append("<p>Verification: ").append(esc(status)).append("</p>");
        if ("NOT_CHECK".equals(status)) {
            body.append("<form method=\"post\" enctype=\"multipart/form-data\"><input name=\"name\" value=\"")
                    .append(esc(Store.str(d, "name", ""))).append("\"/><input name=\"title\" value=\"")
                    .append(esc(Store.str(d, "title", ""))).append("\"/><input type=\"file\" name=\"licence\" accept=\"image/*\"/>")
                    .append("<button type=\"submit\">Submit for verification</button></form>");
            body.append("<button onclick=\"HttpAction.skip()\">Later</button>");
        } else {
            body.append("<button onclick=\"HttpAction.skipHomePage()\">Home</button>");
        }
        return page("My page", body.toString());
    }

    /**
     * The feedback form: text and pictures (the app's file chooser hands them to the file input),
     * kept for the signed-in doctor; after a stored post the page calls the app's HttpAction.submit().
     */
    private Out feedback(Req req, String user) {
        if (user == null) {
            return page("Sign in first", "<p>Your session has ended.</p>");
        }
        StringBuilder body = new StringBuilder();
        if ("POST".equals(req.method)) {
            String content = req.param("content", "").trim();
            if (content.isEmpty()) {
                body.append("<p>Please describe your feedback.</p>");
            } else {
                com.google.gson.JsonArray pictures = new com.google.gson.JsonArray();
                for (Req.Part p : req.files) {
                    if (p.name.equals("pictures") && p.data.length > 0) {
                        pictures.add(store.storeFile("feedback-" + user, p.fileName, p.contentType, p.data));
                    }
                }
                JsonObject f = new JsonObject();
                f.addProperty("id", store.nextId());
                f.addProperty("doctor", user);
                f.addProperty("content", content);
                f.addProperty("contact", req.param("contact", ""));
                f.add("pictures", pictures);
                f.addProperty("time", System.currentTimeMillis());
                store.feedbacks.add(f);
                body.append("<script>HttpAction.submit()</script>");
            }
        }
        body.append("<form method=\"post\" enctype=\"multipart/form-data\"><textarea name=\"content\"></textarea>")
                .append("<input type=\"file\" name=\"pictures\" accept=\"image/*\" multiple/><input name=\"contact\"/>")
                .append("<button type=\"submit\">Send</button></form><ul>");
        for (JsonObject f : store.feedbacks) {
            if (user.equals(Store.str(f, "doctor", ""))) {
                body.append("<li class=\"feedback\">").append(esc(Store.str(f, "content", "")));
                for (com.google.gson.JsonElement pic : Store.arr(f, "pictures")) {
                    body.append("<img src=\"").append(esc(pic.getAsString())).append("\"/>");
                }
                body.append("</li>");
            }
        }
        return page("Feedback", body.append("</ul>").toString());
    }

    private static Out page(String title, String body) {
        return Out.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
