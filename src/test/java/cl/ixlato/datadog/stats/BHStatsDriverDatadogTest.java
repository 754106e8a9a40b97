package cl.ixlato.datadog.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.ixlato.stats.BHStatsDriverInterface;
import cl.ixlato.stats.BHStatsManager;
import cl.jm.utils.misc.HProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.DatadogApiStandIn;

class BHStatsDriverDatadogTest {

  private static HttpServer server;
  private static String host;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = DatadogApiStandIn.start(0);
    host = "http://localhost:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopStandIn() {
    server.stop(0);
  }

  @BeforeEach
  void clearPosts() {
    // POSTS is static and shared by every test, so clearing it here lets each size check count
    // only the current test's requests.
    DatadogApiStandIn.POSTS.clear();
  }

  /**
   * A null host leaves the host property unset, which the init test needs. The tags are given with
   * a space after the comma, and postedValues expects them back trimmed as two separate tags.
   */
  private static HProperties props(String host, String key) {
    HProperties props = new HProperties();
    if (host != null) {
      props.setProperty(BHStatsDriverDatadog.PROP_HOST, host);
    }
    props.setProperty(BHStatsDriverDatadog.PROP_KEY, key);
    props.setProperty(BHStatsDriverDatadog.PROP_TAGS, "env:test, team:core");
    return props;
  }

  private static BHStatsDriverDatadog driver() {
    BHStatsDriverDatadog driver = new BHStatsDriverDatadog();
    driver.setBHStatsManager(new BHStatsManager());
    driver.init(props(host, "test-key"));
    return driver;
  }

  /** The values of the one post sent, by metric name, after checking its host and tags. */
  private static Map<String, Long> postedValues() throws Exception {
    assertEquals(1, DatadogApiStandIn.POSTS.size());
    Map<String, Long> values = new HashMap<>();
    // Each point is [epoch seconds, value], so index 1 of the first point is the posted number.
    for (JsonNode metric : new ObjectMapper().readTree(DatadogApiStandIn.POSTS.get(0)).get("series")) {
      assertEquals(host, metric.get("host").asText());
      assertEquals("[\"env:test\",\"team:core\"]", metric.get("tags").toString());
      values.put(metric.get("metric").asText(), metric.get("points").get(0).get(1).asLong());
    }
    return values;
  }

  @Test
  void processCountersSendsAndResetsCounters() throws Exception {
    ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();
    counters.put("tx", new AtomicInteger(5));
    counters.put("dbcount", new AtomicInteger(2));
    BHStatsDriverDatadog driver = driver();
    driver.processCounters(counters, System.currentTimeMillis());
    assertEquals(Map.of("tx.count", 5L, "dbcount", 2L), postedValues());
    assertEquals(0, counters.get("tx").get());
    assertEquals(0, counters.get("dbcount").get());

    // An empty counter map must not add a post, so POSTS stays at the one from the first call.
    driver.processCounters(new ConcurrentHashMap<>(), System.currentTimeMillis());
    assertEquals(1, DatadogApiStandIn.POSTS.size());
  }

  @Test
  void processDeltaTimesSendsMeanInMillis() throws Exception {
    ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> deltaTimes = new ConcurrentHashMap<>();
    // 300,000,000 ns plus 1,200,000 ns, divided by 2, is 150,600,000 ns, or 150.6 ms. The expected
    // value of 150 means the fraction is dropped, not rounded up. The empty queue is expected to
    // post 0.
    deltaTimes.put("db", new ConcurrentLinkedQueue<>(List.of(300_000_000L, 1_200_000L)));
    deltaTimes.put("cachetxtime", new ConcurrentLinkedQueue<>());
    driver().processDeltaTimes(deltaTimes);
    assertEquals(Map.of("db.txtime", 150L, "cachetxtime", 0L), postedValues());
    assertTrue(deltaTimes.get("db").isEmpty());
  }

  @Test
  void initRejectsMissingHostAndEmptyKey() {
    for (BHStatsDriverInterface driver :
        List.of(new BHStatsDriverDatadog(), new BHStatsDriverDatadogStatsD())) {
      assertThrows(IllegalArgumentException.class, () -> driver.init(props(null, "test-key")));
      assertThrows(IllegalArgumentException.class, () -> driver.init(props(host, "")));
    }
  }
}
