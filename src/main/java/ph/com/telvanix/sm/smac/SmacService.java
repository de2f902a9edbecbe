package ph.com.telvanix.sm.smac;

import java.util.List;

import ph.com.telvanix.sm.smac.data.faq.Topic;
import ph.com.telvanix.sm.smac.data.faq.TopicItem;
import ph.com.telvanix.smac.core.api.DgfApiCall;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * FAQ and contact calls, relative to the {endpoint}/v1/ base URL (AppController.getApiService).
 */
public interface SmacService {

    @GET("faq/topics")
    DgfApiCall<List<Topic>> getTopics();

    /**
     * The term goes out twice: as the query and in a header the screen reads back from the request.
     */
    @GET("faq/search")
    DgfApiCall<List<TopicItem>> searchTopics(@Header("Y-Search-Term") String term, @Query("q") String query);

    @GET("faq/topics/{id}/items")
    DgfApiCall<List<TopicItem>> getTopicItems(@Path("id") long topicId);

    @FormUrlEncoded
    @POST("contact/email")
    DgfApiCall<Void> sendEmail(@Field("subject") String subject,
                               @Field("name") String name,
                               @Field("email") String email,
                               @Field("message") String message,
                               @Field("platform") String platform);
}
