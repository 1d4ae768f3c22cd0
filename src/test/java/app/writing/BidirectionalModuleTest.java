/*
 * Drives the whole module as the broker would. Each test bootstraps BidirectionalMain into fresh
 * services and builds the writing service from the provided factory. It then starts writing for
 * adapter plc-1 with the valve and pump mappings, publishes MQTT 5 messages, and checks what the
 * adapter wrote, what the metrics counted and what was republished under the invalid prefix. The
 * helpers share the field services, so a message from publish lands in the queues that the started
 * writers read, and awaitCounted polls until the writers have drained them. Two tests call
 * TransformScriptFactory and SouthboundWriter.correlationMatches directly.
 */
package app.writing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingInput;
import com.hivemq.adapter.sdk.api.writing.WritingOutput;
import com.hivemq.bootstrap.services.EdgeCoreFactoryService;
import com.hivemq.configuration.info.SystemInformation;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.configuration.service.ConfigurationService.ProtocolAdapterEntity;
import com.hivemq.configuration.service.ConfigurationService.SouthboundMappingEntity;
import com.hivemq.edge.HiveMQCapabilityService;
import com.hivemq.edge.modules.BidirectionalMain;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.mqtt.message.QoS;
import com.hivemq.mqtt.message.publish.PUBLISH;
import com.hivemq.mqtt.message.publish.PUBLISHFactory;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;
import com.hivemq.persistence.mappings.fieldmapping.Instruction;
import com.hivemq.protocols.InternalProtocolAdapterWritingService;

import device.DeviceWritingAdapter;
import hep.adapters.AdapterFactory;
import hep.bootstrap.CoreBootstrapContext;
import hep.bootstrap.ModuleRegistry;
import hep.interception.AdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads the module as the broker does, with the stand-ins of stubs/, and writes requests through it.
 */
class BidirectionalModuleTest {

    /**
     * The key under which the module puts a method call's methodName, correlationData and
     * responseTopic inside the written value; the tests read it back from what the adapter wrote.
     */
    private static final String INTERNAL_PARAMETERS = "INTERNAL_REQUEST_PARAMETERS_H9G7R9B6S0V5O8R8";
    /**
     * A plain-write mapping with every flag false, so it refuses internal parameters.
     */
    private static final SouthboundMappingEntity VALVE =
            new SouthboundMappingEntity("valve", "plant/valve/set", false, false, false);
    /**
     * Allows method calls, correlation data and a response topic; the refused-request test relies
     * on these flags.
     */
    private static final SouthboundMappingEntity PUMP =
            new SouthboundMappingEntity("pump", "plant/pump/call", true, true, true);

    /**
     * JUnit builds a new instance for each test, so these services, metrics and queues start empty
     * every time.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LocalTopicTree topicTree = new LocalTopicTree();
    private final ClientQueuePersistence queues = new ClientQueuePersistence();
    private final PublishService publishService = new PublishService(topicTree, queues);
    private final EdgeCoreFactoryService edgeCoreFactoryService = new EdgeCoreFactoryService();
    private final ModuleRegistry moduleRegistry = new ModuleRegistry();
    private final HiveMQCapabilityService capabilityService = new HiveMQCapabilityService();
    /**
     * Interceptors added here before startWriting are used by the module, as the interceptor test
     * shows.
     */
    private final AdapterRegistry interceptors = new AdapterRegistry();
    private final ProtocolAdapterMetricsService metrics = new ProtocolAdapterMetricsService();

    /**
     * The given version ends up in the module registry; null is registered as unknown, as the
     * first test checks.
     */
    private void bootstrap(final String version, final DeviceWritingAdapter adapter) {
        new BidirectionalMain().bootstrapBidirectional(new CoreBootstrapContext(
                new CoreBootstrapContext.Persistences(queues), edgeCoreFactoryService, interceptors,
                new AdapterFactory(), moduleRegistry, new SystemInformation(version), capabilityService,
                publishService,
                new ConfigurationService(List.of(new ProtocolAdapterEntity(adapter.getId(), List.of(VALVE, PUMP))))));
    }

    /**
     * Order matters: bootstrap provides the factory, and startWriting subscribes the mapping
     * topics before any test publishes.
     */
    private InternalProtocolAdapterWritingService startWriting(final DeviceWritingAdapter adapter) {
        bootstrap("2026.1", adapter);
        final InternalProtocolAdapterWritingService writingService = edgeCoreFactoryService
                .getWritingServiceFactory()
                .build(objectMapper, topicTree, new SingleWriterService());
        writingService.startWriting(adapter, metrics, List.of(VALVE, PUMP));
        return writingService;
    }

    /**
     * A null responseTopic or correlationData leaves that MQTT 5 property unset; QoS is always at
     * least once.
     */
    private void publish(final String topic, final String payload, final String responseTopic,
            final String correlationData) {
        publishService.publish(new PUBLISHFactory.Mqtt5Builder()
                .withTopic(topic)
                .withPayload(payload.getBytes(StandardCharsets.UTF_8))
                .withQoS(QoS.AT_LEAST_ONCE)
                .withResponseTopic(responseTopic)
                .withCorrelationData(correlationData == null ? null : correlationData.getBytes(StandardCharsets.UTF_8))
                .build());
    }

    /**
     * Waits until both counters reach their targets and both shared queues, named by adapter id
     * and topic filter, are empty. It then asserts equality, so an extra success or failure also
     * fails the test. The wait never fails on its own; after five seconds the assertions report
     * what was counted.
     */
    private void awaitCounted(final long successes, final long failures) throws InterruptedException {
        await(() -> metrics.getWritePublishSuccess() >= successes && metrics.getWritePublishFailure() >= failures
                && queues.size("plc-1/" + VALVE.getTopicFilter()) == 0 && queues.size("plc-1/" + PUMP.getTopicFilter()) == 0);
        assertEquals(successes, metrics.getWritePublishSuccess());
        assertEquals(failures, metrics.getWritePublishFailure());
    }

    /**
     * Polls every 10 ms for at most 5 s and returns either way; callers assert afterwards.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * Filters every message published so far, requests included, down to the ones republished
     * under the invalid prefix.
     */
    private List<PUBLISH> invalidRepublished() {
        return publishService.getPublished()
                .stream()
                .filter(publish -> publish.getTopic().startsWith(SouthboundWriter.INVALID_TOPIC_PREFIX))
                .toList();
    }

    /**
     * Bootstrapping twice into the same registry records two modules in order, the second with
     * unknown for its null version. The id and capability checks look at the first entries.
     */
    @Test
    void bootstrap_providesTheFactory_registersTheModuleWithTheBrokerVersion_andAddsItsCapability() {
        bootstrap("2026.1", new DeviceWritingAdapter("plc-1"));
        bootstrap(null, new DeviceWritingAdapter("plc-1"));

        assertTrue(edgeCoreFactoryService.getWritingServiceFactory() instanceof WritingServiceFactoryImpl);
        assertEquals(List.of("2026.1", "unknown"),
                moduleRegistry.getModules().stream().map(ModuleRegistry.ModuleInfo::version).toList());
        assertEquals("BIDIRECTIONAL_ADAPTER_MODULE", moduleRegistry.getModules().get(0).id());
        assertEquals("bi-directional protocol adapters", capabilityService.getCapabilities().get(0).id());
    }

    /**
     * Two writes to one topic go through one writer and reach the device in publish order. The
     * extra unit field in the second payload does not change the written value.
     */
    @Test
    void plainWrite_reachesTheDeviceInOrder_countsSuccesses_andEmptiesTheQueue() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        startWriting(adapter);

        publish("plant/valve/set", "{\"value\":40}", null, null);
        publish("plant/valve/set", "{\"value\":75,\"unit\":\"%\"}", null, null);

        awaitCounted(2, 0);
        assertEquals(List.of("valve: 40", "valve: 75"), adapter.getWritten());
    }

    /**
     * The first call carries its response topic and correlation data as MQTT properties, the
     * second as payload fields. Both end up under the internal key inside the written value, next
     * to the value's own rpm field. The property bytes come through with a base64: prefix, and the
     * payload field comes through as text with a raw: prefix.
     */
    @Test
    void methodCall_carriesItsParametersInsideValue() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        startWriting(adapter);

        publish("plant/pump/call", "{\"methodName\":\"setSpeed\",\"value\":{\"rpm\":1200}}", "plant/pump/answer", "request-1");
        publish("plant/pump/call", "{\"methodName\":\"stop\",\"correlationData\":\"request-2\",\"responseTopic\":\"plant/pump/answer\"}", null, null);

        awaitCounted(2, 0);
        final JsonNode first = objectMapper.readTree(adapter.getWritten().get(0).substring("pump: ".length()));
        assertEquals(1200, first.get("rpm").asInt());
        assertEquals("setSpeed", first.get(INTERNAL_PARAMETERS).get("methodName").asText());
        assertEquals("base64:cmVxdWVzdC0x", first.get(INTERNAL_PARAMETERS).get("correlationData").asText());
        assertEquals("plant/pump/answer", first.get(INTERNAL_PARAMETERS).get("responseTopic").asText());
        final JsonNode second = objectMapper.readTree(adapter.getWritten().get(1).substring("pump: ".length()));
        assertEquals("stop", second.get(INTERNAL_PARAMETERS).get("methodName").asText());
        assertEquals("raw:request-2", second.get(INTERNAL_PARAMETERS).get("correlationData").asText());
        assertEquals("plant/pump/answer", second.get(INTERNAL_PARAMETERS).get("responseTopic").asText());
    }

    @Test
    void stopWriting_writesNoFurtherRequest() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        final InternalProtocolAdapterWritingService writingService = startWriting(adapter);
        publish("plant/valve/set", "{\"value\":1}", null, null);
        awaitCounted(1, 0);

        writingService.stopWriting(adapter);
        publish("plant/valve/set", "{\"value\":2}", null, null);
        Thread.sleep(200);

        assertEquals(List.of("valve: 1"), adapter.getWritten());
        assertEquals(1, metrics.getWritePublishSuccess());
    }

    /**
     * Each pair becomes an array of single-quoted JavaScript strings with quote, backslash and
     * newline escaped. So it's becomes 'it\'s', and a\b, newline, c becomes 'a\\b\nc'. The Java
     * literal in the assertion doubles every backslash again.
     */
    @Test
    void transformScript_holdsEachEscapedSourceAndDestinationPair() {
        final String script = TransformScriptFactory.buildTransformScript(
                List.of(new Instruction("$.level", "tank.level"), new Instruction("it's", "a\\b\nc")));

        assertTrue(script.contains("const conversions = [['$.level','tank.level'],['it\\'s','a\\\\b\\nc']].map("), script);
        assertTrue(script.startsWith("function transform(publish, context) {"));
    }

    @Test
    void refusedRequests_areCountedAsFailures_andRepublishedUnderInvalidWithoutResponseProperties() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        startWriting(adapter);

        // no methodName
        publish("plant/pump/call", "{\"value\":{}}", "plant/pump/answer", "c1");
        // correlation data in the property and the field disagree
        publish("plant/pump/call", "{\"methodName\":\"m\",\"correlationData\":\"other\"}", "plant/pump/answer", "c2");
        // correlation data field is not a string
        publish("plant/pump/call", "{\"methodName\":\"m\",\"correlationData\":5}", "plant/pump/answer", null);
        // response topic with a wildcard
        publish("plant/pump/call", "{\"methodName\":\"m\"}", "plant/pump/#", "c4");
        // response topic property and field disagree
        publish("plant/pump/call", "{\"methodName\":\"m\",\"responseTopic\":\"elsewhere\"}", "plant/pump/answer", "c5");
        // value is not an object
        publish("plant/pump/call", "{\"methodName\":\"m\",\"value\":5}", "plant/pump/answer", "c6");
        // internal parameters on a mapping without method calls
        publish("plant/valve/set", "{\"value\":{\"" + INTERNAL_PARAMETERS + "\":{\"methodName\":\"m\"}}}", "plant/pump/answer", "c7");

        awaitCounted(0, 7);
        await(() -> invalidRepublished().size() == 7);
        final List<PUBLISH> invalid = invalidRepublished();
        assertEquals(List.of("$invalid/plant/pump/call", "$invalid/plant/pump/call", "$invalid/plant/pump/call",
                        "$invalid/plant/pump/call", "$invalid/plant/pump/call", "$invalid/plant/pump/call",
                        "$invalid/plant/valve/set"),
                invalid.stream().map(PUBLISH::getTopic).sorted().toList());
        for (final PUBLISH publish : invalid) {
            assertNull(publish.getResponseTopic());
            assertNull(publish.getCorrelationData());
        }
        assertTrue(adapter.getWritten().isEmpty());
    }

    @Test
    void interceptor_thatDropsSendsToInvalid_andOneThatRewritesWritesTheRewrittenRequest() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        // Registered for the adapter id before startWriting. A payload containing drop is rejected
        // with an empty Optional. Any other payload is replaced by one whose value is the string
        // rewritten, and fromPublish keeps the rest of the message.
        interceptors.addInterceptor("plc-1", publish -> new String(publish.getPayload(), StandardCharsets.UTF_8).contains("drop")
                ? Optional.empty()
                : Optional.of(new PUBLISHFactory.Mqtt5Builder().fromPublish(publish)
                        .withPayload("{\"value\":\"rewritten\"}".getBytes(StandardCharsets.UTF_8))
                        .build()));
        startWriting(adapter);

        publish("plant/valve/set", "{\"value\":\"drop\"}", null, null);
        publish("plant/valve/set", "{\"value\":1}", null, null);

        awaitCounted(1, 1);
        // The quotes show that the value is written as a JSON string node, not as raw text.
        assertEquals(List.of("valve: \"rewritten\""), adapter.getWritten());
        assertEquals("$invalid/plant/valve/set", invalidRepublished().get(0).getTopic());
    }

    @Test
    void failedWrites_countOneFailureEach_andTheNextRequestIsStillWritten() throws Exception {
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1") {
            @Override
            public void write(final WritingInput input, final WritingOutput output) {
                final String value = ((Payload) input.getWritingPayload()).value.asText();
                if (value.equals("throw")) {
                    throw new IllegalStateException("device unreachable");
                } else if (value.equals("fail")) {
                    output.fail("device refused the write");
                } else {
                    super.write(input, output);
                }
            }
        };
        startWriting(adapter);

        publish("plant/valve/set", "{\"value\":\"throw\"}", null, null);
        publish("plant/valve/set", "{\"value\":\"fail\"}", null, null);
        publish("plant/valve/set", "not json", null, null);
        publish("plant/valve/set", "{\"value\":3}", null, null);

        awaitCounted(1, 3);
        assertEquals(List.of("valve: 3"), adapter.getWritten());
        assertTrue(invalidRepublished().isEmpty());
    }

    @Test
    void correlationMatches_utf8_base64_andPrefixedBase64() {
        final byte[] property = "request-1".getBytes(StandardCharsets.UTF_8);

        assertTrue(SouthboundWriter.correlationMatches("request-1", property));
        assertTrue(SouthboundWriter.correlationMatches("cmVxdWVzdC0x", property));
        assertTrue(SouthboundWriter.correlationMatches("base64:cmVxdWVzdC0x", property));
        assertFalse(SouthboundWriter.correlationMatches("base64:cmVxdWVzdC0y", property));
        assertFalse(SouthboundWriter.correlationMatches("not base64!", property));
    }
}
