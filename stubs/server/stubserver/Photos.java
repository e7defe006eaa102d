// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import static stubserver.SchoolServer.both;
import static stubserver.SchoolServer.error;
import static stubserver.SchoolServer.reply;
import static stubserver.SchoolServer.row;
import static stubserver.Store.blank;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.Photo;
import stubserver.Store.SchoolClass;

/**
 * §2.7 class photos. A photo is stored under its object key (the file /files/&lt;key&gt;); its fileRelativePath
 * is "/" + key, so remotePicAddress + path, imageDownLoadAddress + path and host + path all reach the file.
 */
class Photos {
    private final Store store;

    Photos(Store store) { this.store = store; }

    Object getClassPhoto(Map<String, String> p) {
        return list(x -> x.classId.equals(p.get("classId")) && styleMatches(x, p));
    }

    /** operationType "0" = photos the user uploaded, "1" = photos the user downloaded. */
    Object getUploadOrDownloadPhotoAction(Map<String, String> p) {
        String who = p.get("loginName"), op = p.getOrDefault("operationType", "0");
        return list(x -> styleMatches(x, p) && ("1".equals(op) ? x.downloadedBy.contains(who) : x.uploader.equals(who)));
    }

    private static boolean styleMatches(Photo x, Map<String, String> p) { return blank(p.get("fileStyle")) || x.fileStyle.equals(p.get("fileStyle")); }

    private Object list(Predicate<Photo> which) {
        return both(store.photos.stream().filter(which).sorted(Comparator.comparing((Photo x) -> x.uploadTime).reversed())
                .map(x -> row("fileRelativePath", "/" + x.path)).collect(Collectors.toList()));
    }

    /**
     * Multipart: classId, loginName and filePath (the OSS key of a photo already uploaded), or a file part
     * fileContent/filePath that the server saved itself (the part's value is then the new key).
     */
    Object uploadPhoto(Map<String, String> p) {
        SchoolClass c = store.schoolClass(p.get("classId"));
        String who = p.getOrDefault("loginName", ""), path = blank(p.get("filePath")) ? p.get("fileContent") : p.get("filePath");
        if (c == null || blank(path) || path.contains("/") || !blank(who) && !c.members.contains(who)) return error("upload_error");
        Photo x = store.photos.stream().filter(o -> o.path.equals(path) && o.classId.equals(c.classId)).findFirst().orElseGet(() -> {
            Photo n = new Photo();
            n.path = path;
            n.classId = c.classId;
            n.uploader = who;
            n.uploadTime = Store.now();
            store.photos.add(n);
            return n;
        });
        List<Map<String, String>> rows = List.of(row("fileRelativePath", "/" + x.path, "fileStyle", x.fileStyle));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "upload_success");
        out.putAll(both(rows));
        return out;
    }

    /** Records that loginName downloaded photoPath. */
    Object updateDownloadPhotoAction(Map<String, String> p) {
        String who = p.get("loginName");
        List<Photo> hits = store.photos.stream().filter(x -> x.path.equals(key(p.get("photoPath")))).collect(Collectors.toList());
        if (blank(who) || store.user(who) == null || hits.isEmpty()) return row("result", "0", "error", "update_error");
        hits.stream().filter(x -> !x.downloadedBy.contains(who)).forEach(x -> x.downloadedBy.add(who));
        return row("result", "1", "status", "success");
    }

    /** photoPath = comma-joined fileRelativePaths; delete_error when none of them is known. */
    Object deleteClassPhotoByPath(Map<String, String> p) {
        List<String> paths = Store.ids(p.get("photoPath")).stream().map(Photos::key).collect(Collectors.toList());
        if (!store.photos.removeIf(x -> paths.contains(x.path))) return error("delete_error");
        return reply("success_desc", "删除成功");
    }

    /** The object key of a fileRelativePath ("/key" or "key"). */
    private static String key(String path) { return path == null ? "" : path.replaceFirst("^/+", ""); }
}
