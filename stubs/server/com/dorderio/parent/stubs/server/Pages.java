// Stand-in for the org's web pages that the app opens under server_url (plain HTML that calls the app's JS bridge
// "application"): the 巧码 login and lesson pages, the registration page, and the Android version file.
package com.dorderio.parent.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.stubs.server.Store.s;

public class Pages {

    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>%s</title></head><body>";

    static void serve(Store store, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = HttpApi.query(ex.getRequestURI().getRawQuery());
        String body;
        synchronized (store) {
            switch (path) {
                case "/app/dorderio/AndroidParentVersion.html": {
                    Map<?, ?> ver = (Map<?, ?>) store.seed.get("clientVersion");
                    HttpApi.send(ex, 200, "application/json; charset=UTF-8", Store.GSON.toJson(Store.map("version", ver.get("version"),
                            "url", ver.get("downAddress"), "description", ver.get("description"))).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/app/yoyo/login.html":
                    body = String.format(HEAD, "手机号登陆") + "<h3>巧码登录</h3>"
                            + "<p>用户名 <input id=\"n\"></p><p>密码 <input id=\"p\" type=\"password\"></p>"
                            + "<button onclick=\"application.qiaomaLogin(JSON.stringify({loginName:document.getElementById('n').value,"
                            + "password:document.getElementById('p').value}))\">登录</button></body></html>";
                    break;
                case "/app/yoyo/m_register/add.html":
                    body = String.format(HEAD, "用户注册") + "<h3>用户注册</h3>"
                            + field("orgCode", "组织代码") + field("name", "用户名") + field("nickname", "姓名") + field("mobile", "手机号")
                            + field("password", "密码") + "<p>性别 <select id=\"sex\"><option value=\"0\">男</option><option value=\"1\">女</option></select></p>"
                            + "<button onclick=\"reg()\">注册</button><p id=\"result\"></p><script>function reg(){var a={};"
                            + "['orgCode','name','nickname','mobile','password','sex'].forEach(function(k){a[k]=document.getElementById(k).value;});"
                            + "var x=new XMLHttpRequest();x.open('POST','/service/sys/user/regist');x.onload=function(){var r=JSON.parse(x.responseText);"
                            + "document.getElementById('result').innerText=r.code=='0'?'注册成功':r.message;};x.send(JSON.stringify(a));}</script></body></html>";
                    break;
                case "/app/yoyo/lessons.html": {
                    Store.Session session = store.session(q.get("sessionId"));
                    String userName = session == null ? "" : store.name(session.userId);
                    StringBuilder sb = new StringBuilder(String.format(HEAD, "巧码课堂")).append("<h3>巧码课堂</h3>");
                    List<Map<String, Object>> lessons = Store.maps(store.seed.get("lessons"));
                    for (int k = 0; k < lessons.size(); k++) {
                        Map<String, Object> lesson = new LinkedHashMap<>(lessons.get(k));
                        lesson.put("userName", userName);
                        String json = Store.GSON.toJson(Store.map("qiaoma", lesson, "callback", "lessonDone")).replace("</", "<\\/");
                        sb.append("<p>").append(escape(s(lesson.get("name")))).append(" <button id=\"lesson").append(k)
                                .append("\" onclick='application.qiaomaLesson(JSON.stringify(").append(json.replace("'", "&#39;"))
                                .append("))'>上课</button></p>");
                    }
                    body = sb.append("<script>function lessonDone(){}</script></body></html>").toString();
                    break;
                }
                default:
                    HttpApi.send(ex, 404, "text/plain; charset=UTF-8", "页面不存在".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        HttpApi.send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String field(String id, String label) {
        return "<p>" + label + " <input id=\"" + id + "\"" + (id.equals("password") ? " type=\"password\"" : "") + "></p>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
