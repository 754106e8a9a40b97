// Stand-in for the Datadog notificator client: posts metrics to Datadog's v1 series API.
package com.datadog.notificator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

public class DatadogNotificator {

  private final String apiKey;
  private final URI seriesUri;
  private final HttpClient client = HttpClient.newHttpClient();

  /** A host without a scheme is reached over https. */
  public DatadogNotificator(String apiKey, String host) {
    this.apiKey = apiKey;
    this.seriesUri =
        URI.create((host.contains("://") ? host : "https://" + host) + "/api/v1/series");
  }

  /** Metric types, each sent under Datadog's name. */
  public enum MetricType {
    counter("count");

    private final String apiName;

    MetricType(String apiName) {
      this.apiName = apiName;
    }

    @JsonValue
    String apiName() {
      return apiName;
    }
  }

  /** One metric of a series post. */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class DatadogMetric {
    private String metric;
    private List<List<Object>> points;
    private MetricType type;
    private String host;
    private List<String> tags;

    public void setMetric(String metric) {
      this.metric = metric;
    }

    public void setPoints(List<List<Object>> points) {
      this.points = points;
    }

    public void setType(MetricType type) {
      this.type = type;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public void setTags(List<String> tags) {
      this.tags = tags;
    }
  }

  /** The one point [[epoch seconds, value]], at the time now when epochSeconds is null. */
  public static List<List<Object>> createPoint(String value, Long epochSeconds) {
    long time = epochSeconds != null ? epochSeconds : System.currentTimeMillis() / 1000;
    return List.of(List.of(time, new BigDecimal(value)));
  }

  /** Posts all the metrics in one request; throws when it fails or is refused. */
  public void sendMetric(List<DatadogMetric> metrics) {
    try {
      String body = new ObjectMapper().writeValueAsString(Map.of("series", metrics));
      HttpRequest request = HttpRequest.newBuilder(seriesUri)
          .header("Content-Type", "application/json")
          .header("DD-API-KEY", apiKey)
          .POST(HttpRequest.BodyPublishers.ofString(body))
          .build();
      int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      if (status / 100 != 2) {
        throw new IllegalStateException("Datadog refused the metrics: HTTP " + status);
      }
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException("Datadog request failed: " + e, e);
    }
  }
}
