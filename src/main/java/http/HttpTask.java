package http;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import processing.Promise;

/**
 * A process that sends one HTTP request and ends with the parsed answer: a successful response
 * (2xx) succeeds with parseInfo's value, any other fails with parseError's; a request that could
 * not be made or read ends as an error.
 */
public abstract class HttpTask<T> extends Promise<T> {

    // Tunes the client (timeouts ...) before the request; nothing by default.
    protected void configureClient(OkHttpClient.Builder builder, PromiseArgs args) {
    }

    protected abstract void buildRequest(Request.Builder builder, PromiseArgs args);

    protected abstract T parseInfo(Response response) throws IOException;

    protected abstract Throwable parseError(Response response) throws IOException;

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        configureClient(clientBuilder, args);
        Request.Builder requestBuilder = new Request.Builder();
        buildRequest(requestBuilder, args);
        try (Response response = clientBuilder.build().newCall(requestBuilder.build()).execute()) {
            if (response.isSuccessful())
                notifySucceed(parseInfo(response));
            else
                notifyFailed(parseError(response));
        }
    }
}
