/*
 * Runs the bidirectional module outside the broker. It bootstraps the module with local broker
 * services, builds the writing service from the factory that bootstrap leaves in
 * EdgeCoreFactoryService, starts writing for one adapter and turns each input line into an MQTT 5
 * message for PublishService. PublishService queues the message for every matching shared
 * subscription, and the started writers drain those queues into the adapter. The shared
 * LocalTopicTree, ClientQueuePersistence and PublishService link the two sides, so the order
 * bootstrap, build, startWriting, publish, stopWriting must hold. At the end it prints how many
 * writes the metrics counted as succeeded and failed.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.bootstrap.services.EdgeCoreFactoryService;
import com.hivemq.configuration.info.SystemInformation;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.configuration.service.ConfigurationService.ProtocolAdapterEntity;
import com.hivemq.configuration.service.ConfigurationService.SouthboundMappingEntity;
import com.hivemq.edge.HiveMQCapabilityService;
import com.hivemq.edge.modules.BidirectionalMain;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.mqtt.message.QoS;
import com.hivemq.mqtt.message.publish.PUBLISHFactory;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;
import com.hivemq.protocols.InternalProtocolAdapterWritingService;

import device.DeviceWritingAdapter;
import hep.adapters.AdapterFactory;
import hep.bootstrap.CoreBootstrapContext;
import hep.bootstrap.ModuleRegistry;
import hep.interception.AdapterRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Plays the broker: loads the bidirectional-adapter module, starts writing for one adapter, and publishes each
 * request that it reads from standard input, one JSON object a line.
 */
public class BidirectionalExample {

    public static void main(final String[] args) throws Exception {
        final ObjectMapper objectMapper = new ObjectMapper();
        final LocalTopicTree topicTree = new LocalTopicTree();
        final ClientQueuePersistence clientQueuePersistence = new ClientQueuePersistence();
        final PublishService publishService = new PublishService(topicTree, clientQueuePersistence);
        // The adapter's id is the group of its shared subscriptions, so requests for the valve
        // mapping wait in the queue named plc-1/plant/valve/set.
        final DeviceWritingAdapter adapter = new DeviceWritingAdapter("plc-1");
        // The valve mapping takes plain writes only. The pump mapping also allows method calls,
        // correlation data and a response topic, as the record's three flags say in that order.
        final List<SouthboundMappingEntity> mappings = List.of(
                new SouthboundMappingEntity("valve", "plant/valve/set", false, false, false),
                new SouthboundMappingEntity("pump", "plant/pump/call", true, true, true));
        final EdgeCoreFactoryService edgeCoreFactoryService = new EdgeCoreFactoryService();
        final ModuleRegistry moduleRegistry = new ModuleRegistry();
        final HiveMQCapabilityService capabilityService = new HiveMQCapabilityService();

        final CoreBootstrapContext context = new CoreBootstrapContext(
                new CoreBootstrapContext.Persistences(clientQueuePersistence),
                edgeCoreFactoryService,
                new AdapterRegistry(),
                new AdapterFactory(),
                moduleRegistry,
                new SystemInformation("2026.1"),
                capabilityService,
                publishService,
                new ConfigurationService(List.of(new ProtocolAdapterEntity(adapter.getId(), mappings))));
        // Bootstrap has to come first because it puts the writing-service factory into
        // EdgeCoreFactoryService. The getter gives null before then, and requireNonNull below
        // would throw.
        new BidirectionalMain().bootstrapBidirectional(context);
        moduleRegistry.getModules().forEach(module -> System.out.println("module: " + module));
        capabilityService.getCapabilities().forEach(capability -> System.out.println("capability: " + capability));

        final InternalProtocolAdapterWritingService writingService =
                Objects.requireNonNull(edgeCoreFactoryService.getWritingServiceFactory())
                        .build(objectMapper, topicTree, new SingleWriterService());
        final ProtocolAdapterMetricsService metrics = new ProtocolAdapterMetricsService();
        // copyOf widens the mapping list to List<WritingContext>, which a
        // List<SouthboundMappingEntity> is not. Writing starts before any line is read, so the
        // shared subscriptions already exist when the first request is published.
        writingService.startWriting(adapter, metrics, List.<WritingContext>copyOf(mappings));

        int queued = 0;
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            final JsonNode request = objectMapper.readTree(line);
            final String topic = request.path("topic").asText();
            final JsonNode payload = request.path("payload");
            final JsonNode correlationData = request.get("correlationData");
            // Counts the shared queues that will receive this message, read before publishing. A
            // topic that matches no mapping adds 0 and is only printed and kept. For example, two
            // valve lines and one pump line give queued = 3.
            queued += topicTree.getSharedQueuesMatching(topic).size();
            // A text payload is sent as its own string and any other JSON value in serialized
            // form, so "payload":{"value":40} and "payload":"{\"value\":40}" both send
            // {"value":40}. qos selects from QoS.values() by ordinal and is 1 when the field is
            // absent. An absent or JSON null responseTopic or correlationData leaves that property
            // unset.
            publishService.publish(new PUBLISHFactory.Mqtt5Builder()
                    .withTopic(topic)
                    .withPayload((payload.isTextual() ? payload.textValue() : payload.toString())
                            .getBytes(StandardCharsets.UTF_8))
                    .withQoS(QoS.values()[request.path("qos").asInt(1)])
                    .withResponseTopic(request.hasNonNull("responseTopic") ? request.get("responseTopic").asText() : null)
                    .withCorrelationData(correlationData == null || correlationData.isNull()
                            ? null : correlationData.asText().getBytes(StandardCharsets.UTF_8))
                    .build());
        }

        // Waits at most ten seconds for every queued request to be counted.
        final long deadline = System.currentTimeMillis() + 10_000;
        // Ends once successes plus failures reach queued or the deadline passes; with queued = 3,
        // two successes and one failure end it. A request still unprocessed at the deadline is
        // left out of the final counts.
        while (metrics.getWritePublishSuccess() + metrics.getWritePublishFailure() < queued
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        writingService.stopWriting(adapter);
        System.out.println("writes succeeded: " + metrics.getWritePublishSuccess()
                + ", failed: " + metrics.getWritePublishFailure());
    }
}
