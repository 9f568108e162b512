/*
 * Drives a conversation through the OpenAI Assistants v2 REST API with blocking OkHttp calls. The
 * usual order is createThread for an ID, addMessage or addMessageWithMetadata to post user text,
 * startRun or runAssistant for a run ID, awaitRun or waitForRun to poll until the run stops, then
 * getLatestAssistantReply to read the answer. Every request carries the same bearer key and the
 * assistants=v2 beta header, and all share one OkHttpClient. Failed message and run requests
 * surface as OpenAiException with the HTTP status and the parsed error object.
 */
package com.android.quasatro.creator.plugins.gpt.core;

import app.io2.Triplet;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.StringUtils;

class OpenAiThreadClient {
    final String apiKey;
    private final OkHttpClient httpClient;

    OpenAiThreadClient(String apiKey, OkHttpClient httpClient) {
        this.apiKey = apiKey;
        // Falls back to a fresh default OkHttpClient when none is passed.
        this.httpClient = httpClient != null ? httpClient : new OkHttpClient();
    }

    /** ➤ Crée un nouveau thread vide et retourne son ID */
    public String createThread() throws IOException, JSONException {
        // The POST carries an empty body with no media type; whatever comes back goes straight to
        // the id lookup, where getString throws JSONException when no id is present.
        Request request = new Request.Builder()
                .url("https://api.openai.com/v1/threads")
                .post(RequestBody.create("", null)) // body vide
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .build();

        Response response = httpClient.newCall(request).execute();
        JSONObject json = new JSONObject(response.body().string());
        return json.getString("id");
    }

    /** ➤ Ajoute un message utilisateur au thread donné */
    public void addMessage(String threadId, String message) throws OpenAiException, IOException, JSONException {
        // Delegates with null metadata, which leaves the metadata field out of the payload.
        addMessageWithMetadata(threadId, message, null);
    }

    /** ➤ Ajoute un message utilisateur au thread donné */
    public void addMessageWithMetadata(String threadId, String message, Map metadata) throws OpenAiException, IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("role", "user");
        payload.put("content", message);
        // Metadata is added only when non-null and non-empty; its entries become a JSON object,
        // e.g. a map with source=upload is sent as "metadata":{"source":"upload"}.
        if(metadata != null && !metadata.isEmpty())
            payload.put("metadata", new JSONObject(metadata));

        Request request = new Request.Builder()
                .url("https://api.openai.com/v1/threads/" + threadId + "/messages")
                .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .build();

        Response response = httpClient.newCall(request).execute();

        // try-with-resources closes the response on both paths; fromResponse reads the body before
        // that close happens.
        try (response) {
            if (!response.isSuccessful()) {
                throw OpenAiException.fromResponse(response, "Failed to add message");
            }
        }
    }

    /** ➤ Démarre une exécution de l'assistant sur ce thread */
    public String runAssistant(String threadId, String assistantId) throws OpenAiException, IOException, JSONException {
        // Starts a run with no extra instructions.
        return startRun(threadId, assistantId, null);
    }

    /** ➤ Démarre une exécution de l'assistant sur ce thread */
    public String startRun(String threadId, String assistantId, String instruction) throws OpenAiException, IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("assistant_id", assistantId);
        // Instructions are sent only when StringUtils.isEmpty says the string is not empty, so
        // null and "" both send just assistant_id.
        if (!StringUtils.isEmpty(instruction)) {
            payload.put("instructions", instruction);
        }

        Request request = new Request.Builder()
                .url("https://api.openai.com/v1/threads/" + threadId + "/runs")
                .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .build();

        Response response = httpClient.newCall(request).execute();

        try (response) {
            if (!response.isSuccessful()) {
                throw OpenAiException.fromResponse(response, "Failed to start simple-run with");
            } else {
                JSONObject json = new JSONObject(response.body().string());
                // This run id is what waitForRun polls on.
                return json.getString("id");
            }
        }
    }

    public Triplet awaitRun(String threadId, String runId) throws InterruptedException, IOException, JSONException {
        // Uses a fixed 2000 ms interval.
        return waitForRun(threadId, runId, 2000);
    }

    /** ➤ Attend la fin d'une exécution (polling toutes les 2 secondes par défaut) */
    public Triplet waitForRun(String threadId, String runId, long pollIntervalMillis) throws InterruptedException, IOException, JSONException {
        // Starting from an empty status guarantees at least one poll before the loop test can end
        // it.
        String status = "";
        JSONObject json = null;

        // Only "completed", "failed", "cancelled", "expired", "incomplete" or "requires_action" end
        // the loop; any other status keeps polling with no cap on attempts.
        while (!"completed".equals(status) && !"failed".equals(status) && !"cancelled".equals(status)
                && !"expired".equals(status) && !"incomplete".equals(status)
                && !"requires_action".equals(status)) {
            Request request = new Request.Builder()
                    .url("https://api.openai.com/v1/threads/" + threadId + "/runs/" + runId)
                    .get()
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .build();

            Response response = httpClient.newCall(request).execute();
            json = new JSONObject(response.body().string());
            status = json.getString("status");

            // Only a completed status skips the sleep, so at 2000 ms the statuses queued,
            // in_progress, completed cost three requests and two sleeps, about four seconds; any
            // other final status still sleeps once before the loop exits.
            if (!"completed".equals(status)) {
                Thread.sleep(pollIntervalMillis);
            }
        }

        // The last polled run object supplies the result: finish_reason or "unknown", plus usage
        // token counts, where getJSONObject throws JSONException if usage is missing or null.
        String reason = json.optString("finish_reason", "unknown");
        JSONObject usage = json.getJSONObject("usage");
        int promptTokens = usage.getInt("prompt_tokens");
        int completionTokens = usage.getInt("completion_tokens");
        return new Triplet(reason, promptTokens, completionTokens);
    }

    /** ➤ Récupère la dernière réponse de l'assistant dans le thread */
    public String getLatestAssistantReply(String threadId) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url("https://api.openai.com/v1/threads/" + threadId + "/messages")
                .get()
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .build();

        Response response = httpClient.newCall(request).execute();
        JSONObject json = new JSONObject(response.body().string());
        JSONArray messages = json.getJSONArray("data");

        // Returns the text of the first assistant message in the order the list endpoint returns
        // data, reading only its first content part, which must hold a text object.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if ("assistant".equals(msg.getString("role"))) {
                return msg.getJSONArray("content")
                        .getJSONObject(0)
                        .getJSONObject("text")
                        .getString("value");
            }
        }

        // Empty string when no message in the returned data has the assistant role.
        return ""; // Pas de réponse trouvée
    }

     /**
      * Extends IOException so callers catching IOException also catch API errors; keeps the HTTP
      * status and the error object.
      */
     public static class OpenAiException extends IOException {
        int statusCode;
        JSONObject errorBody;

        public OpenAiException(int statusCode, String message, JSONObject errorBody){
            super(message);
            this.statusCode = statusCode;
            this.errorBody = errorBody;
        }

        public static OpenAiException fromResponse(Response response, String message) throws IOException, JSONException {
                // Consumes the response body, so it cannot be read again; the text is logged, then
                // parsed, and a body that is not JSON or lacks an error object throws
                // JSONException instead of returning.
                String responseText = response.body().string();
                Log.w("OpenAiClient", responseText);
                JSONObject errorJson = new JSONObject(responseText);
                JSONObject errorBody = errorJson.getJSONObject("error");
                return new OpenAiException(response.code(), message, errorBody);
        }
    }
}
