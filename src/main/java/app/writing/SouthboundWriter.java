/*
 * Pulls southbound MQTT messages for one adapter tag from a shared queue and hands them, one at a
 * time, to a writing protocol adapter. start registers a publish-available callback and calls
 * drainQueue. drainQueue submits readNextMessage to the single-writer queue under sharedTopic, and
 * a read returns at most one message. processRequest validates that message, optionally passes it
 * through the payload interceptor, deserialises it into the adapter's payload class and writes it.
 * Each path that finishes a message calls releaseSharedMessage and then drainQueue, so reading
 * goes on until the queue is empty or the stopped flag is set. On a mapping with method calls
 * enabled, method-call parameters built from the request are embedded in the payload, and refused
 * requests are counted as failures and republished under the invalid prefix.
 */
package app.writing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.adapter.sdk.api.writing.WritingPayload;
import com.hivemq.adapter.sdk.api.writing.WritingProtocolAdapter;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extensions.services.builder.PublishBuilderImpl;
import com.hivemq.mqtt.message.QoS;
import com.hivemq.mqtt.message.publish.PUBLISH;
import com.hivemq.mqtt.message.publish.PUBLISHFactory;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;
import com.hivemq.persistence.util.FutureUtils;
import com.hivemq.util.Topics;

import hep.interception.AdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one tag and topic filter, and its read loop is keyed by sharedTopic. The
 * stopped flag is the only mutable state that the asynchronous callbacks share.
 */
public class SouthboundWriter {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(SouthboundWriter.class);

    /**
     * Refused requests are republished on this prefix followed by their original topic. A message
     * whose topic already starts with it is not republished a second time.
     */
    public static final String INVALID_TOPIC_PREFIX = "$invalid/";

    /**
     * Number of messages read from the shared queue per poll.
     */
    private static final int MESSAGE_BATCH_SIZE = 1;

    /// The largest binary an MQTT field can carry, and so the largest correlation data or topic an answer
    /// can carry back.
    private static final int MAX_MQTT_BINARY_LENGTH = 65535;

    @NotNull private final ProtocolAdapterMetricsService metrics;

    @NotNull private final WritingProtocolAdapter protocolAdapter;

    @NotNull private final ClientQueuePersistence clientQueuePersistence;

    @NotNull private final SingleWriterService singleWriterService;
    /**
     * When enabled, it may replace a request or drop it, and a dropped request is handled like a
     * refused one.
     */
    @NotNull private final AdapterRegistry payloadInterceptor;

    @NotNull private final ObjectMapper objectMapper;

    @NotNull private final PublishService publishService;

    @NotNull private final ConfigurationService configurationService;

    @NotNull private final String sharedTopic;

    /**
     * Tag name and topic filter of this writer; together they select the southbound mapping in
     * buildMethodCall and form the shared topic.
     */
    @NotNull private final WritingContext writingContext;

    /**
     * Registered in start and removed in stop; it triggers drainQueue only for sharedTopic.
     */
    @NotNull private final ClientQueuePersistence.PublishAvailableCallback publishAvailableCallback;

    /**
     * Set by stop and cleared by start. It is checked before each read is scheduled, before each
     * request is processed and before failures are logged, so a stopped writer goes quiet without
     * cancelling work already in flight.
     */
    @NotNull private final AtomicBoolean stopped = new AtomicBoolean(false);



    /**
     * Only stores dependencies and builds the callback; the read loop begins with start.
     */
    public SouthboundWriter(@NotNull final ProtocolAdapterMetricsService metrics, @NotNull final WritingProtocolAdapter protocolAdapter, @NotNull final ClientQueuePersistence clientQueuePersistence, @NotNull final String topicPrefix, @NotNull final SingleWriterService singleWriterService, @NotNull final AdapterRegistry payloadInterceptor, @NotNull final WritingContext writingContext, @NotNull final ObjectMapper objectMapper, @NotNull PublishService publishService, @NotNull ConfigurationService configurationService) {

        this.metrics = metrics;
        this.protocolAdapter = protocolAdapter;
        this.clientQueuePersistence = clientQueuePersistence;
        this.singleWriterService = singleWriterService;
        this.payloadInterceptor = payloadInterceptor;
        this.objectMapper = objectMapper;
        this.publishService = publishService;
        this.configurationService = configurationService;
        // The shared queue name is the topic prefix, a slash and the topic filter, for example
        // prefix 'p' and filter 'a/+' give 'p/a/+'.
        this.sharedTopic = topicPrefix + "/" + writingContext.getTopicFilter();
        this.writingContext = writingContext;


        this.publishAvailableCallback = topic -> {
                // Notifications for any other topic are ignored here.
                if (!topic.equals(sharedTopic)){
                    return;
                }
                drainQueue();
        };

    }

    void start() {
        // The callback is added before the flag is cleared. A callback firing in between returns
        // at the stopped check in drainQueue, and the explicit drainQueue below picks up messages
        // already queued.
        clientQueuePersistence.addPublishAvailableCallback(publishAvailableCallback, sharedTopic);
        stopped.set(false);
        drainQueue();
    }

    void stop() {
        // The flag is set first, so reads and callbacks already running see the writer as stopped
        // before the callback is removed.
        stopped.set(true);
        clientQueuePersistence.removePublishAvailableCallback(sharedTopic);
    }

    boolean isStopped() {
        return stopped.get();
    }

    void drainQueue() {
        // A stopped writer schedules nothing, which ends the read loop.
        if (stopped.get()) {
            return;
        }
        // Reads run through the single-writer queue under the shared topic rather than on the
        // caller's thread; the tag the task receives is not used.
        singleWriterService.getQueuedMessagesQueue().submit(sharedTopic, (tag) -> {
            readNextMessage();
            return null;
        });
    }

    private void readNextMessage() {

        try {
            // Reads at most one message of up to 5 MiB from the shared queue.
            final var shareFuture = clientQueuePersistence.readShared(sharedTopic, MESSAGE_BATCH_SIZE, 5242880L);
            // The callback runs on the direct executor, so processing happens on whichever thread
            // completes the read future. An empty result ends this round without scheduling
            // another read; the next round starts when the publish-available callback fires or
            // start is called again.
            Futures.addCallback(shareFuture, new FutureCallback<ImmutableList<PUBLISH>>() {

                void handleRead(final ImmutableList<PUBLISH> messages) {

                    if (messages.isEmpty()) {
                        return;
                    }

                    // we cannot have two messages. If we poll L=1 we will always get just one.

                    final PUBLISH firstPublishMessage = messages.get(0);

                    // processRequest owns the message from here. Each of its finishing paths
                    // releases it and schedules the next read.
                    processRequest(firstPublishMessage);

                }


                @Override
                public void onSuccess(ImmutableList<PUBLISH> messages) {
                    handleRead(messages);
                }

                @Override
                public void onFailure(@NotNull Throwable throwable) {
                    // A failed read is logged and retried through drainQueue, unless the writer is
                    // stopped.
                    logPollFailure(throwable);
                }
            }, MoreExecutors.directExecutor());

        } catch (Throwable t) {
            // readShared may also throw synchronously; that is handled the same way as a failed
            // future.
            logPollFailure(t);
        }
    }


    /**
     * Signals that a southbound request cannot be turned into a valid write.
     */
    private static final class RequestValidationException extends Exception {
        /**
         * The message is written to the warning log by processRequest before the request is
         * redirected to the invalid topic.
         */
        RequestValidationException(@NotNull final String message) {
            super(message);
        }
    }

    /// Builds the method-call parameters of a request on a mapping with method calls enabled.
    ///
    /// @param publish the southbound request.
    /// @return the method-call parameters, or null when the request does not travel over exactly one
    /// mapping with method calls enabled.
    /// @throws RequestValidationException when the request names no method, or its correlation data or
    /// response topic cannot be used.
    @Nullable
    private ObjectNode buildMethodCall(@NotNull final PUBLISH publish) throws RequestValidationException {
        // The adapter's configuration is looked up by id on each request.
        final var possibleProtocolAdapterEntity =
                configurationService.protocolAdapterExtractor().getAdapterByAdapterId(protocolAdapter.getId());
        // An adapter missing from the configuration is treated like a mapping with method calls
        // disabled.
        if (possibleProtocolAdapterEntity.isEmpty()) {
            return null;
        }
        // Mappings are matched by both tag name and topic filter; zero matches and several matches
        // both yield null below.
        final var tagMappings = possibleProtocolAdapterEntity.get().getSouthboundMappings()
                .stream()
                .filter(southboundMapping -> southboundMapping.getTagName().equals(writingContext.getTagName()) &&
                        southboundMapping.getTopicFilter().equals(writingContext.getTopicFilter()))
                .toList();
        // A single matching mapping without method calls also yields null, and processRequest then
        // refuses any request that carries the parameters key.
        if (tagMappings.size() != 1 || !tagMappings.get(0).isMethodCalls()) {
            return null;
        }
        final var tagMapping = tagMappings.get(0);
        // A payload that is not a JSON object is treated as an empty object.
        JsonNode payloadNode = objectMapper.createObjectNode();
        // The JSON object comes from the request as received, not from the intercepted copy that
        // processRequest later writes.
        final byte[] requestPayload = publish.getPayload();
        if (requestPayload != null && requestPayload.length > 0) {
            try {
                // Parse errors are swallowed and a non-object result is ignored, so such a payload
                // falls through to the missing-method check below and is refused there.
                var parsed = objectMapper.readTree(new String(requestPayload, StandardCharsets.UTF_8));
                if (parsed != null && parsed.isObject()) {
                    payloadNode = parsed;
                }
            } catch (Exception ignored) {
            }
        }
        final var methodCall = objectMapper.createObjectNode();
        final var methodNameNode = payloadNode.get("methodName");
        // methodName must be a non-blank string; a number such as 42 or a string of spaces both
        // count as missing.
        if (methodNameNode == null || !methodNameNode.isTextual() || methodNameNode.textValue().isBlank()) {
            throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' names no method: its 'methodName' is missing or blank, and a call cannot be dispatched without one");
        }
        methodCall.put("methodName", methodNameNode.textValue());
        // Correlation data is taken only when the mapping enables it; otherwise any correlation
        // data in the request is left out of the parameters.
        if (tagMapping.isCorrelationData()) {
            // The MQTT 5 property and the payload field may both carry correlation data; they must agree.
            final var correlationDataProperty = publish.getCorrelationData();
            final var correlationDataField = payloadNode.get("correlationData");
            final String correlationDataFieldText;
            // A missing field and an explicit JSON null both mean no field value; any other
            // non-string type is refused.
            if (correlationDataField == null || correlationDataField.isNull()) {
                correlationDataFieldText = null;
            } else if (correlationDataField.isTextual()) {
                correlationDataFieldText = correlationDataField.textValue();
            } else {
                throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' carries a 'correlationData' payload field that is not a string but " + correlationDataField.getNodeType().name().toLowerCase(Locale.ROOT) + ". The generated request schema declares it a string, and it travels back as the MQTT 5 'Correlation Data' property, which carries its UTF-8 bytes");
            }
            if (correlationDataProperty != null) {
                // An oversized property is refused before any comparison with the field.
                if (correlationDataProperty.length > MAX_MQTT_BINARY_LENGTH) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' carries " + correlationDataProperty.length + " bytes of correlation data in its MQTT 5 'Correlation Data' property, more than the " + MAX_MQTT_BINARY_LENGTH + " an answer can carry back");
                }
                // A field and a property are accepted together only when correlationMatches finds
                // them equal, and the property's exact bytes are then what is kept.
                if (correlationDataFieldText != null && !correlationMatches(correlationDataFieldText, correlationDataProperty)) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' carries correlation data both in its MQTT 5 'Correlation Data' property and in its 'correlationData' payload field, and the two disagree. Send one of them, or both agreeing");
                }
                // The property is kept as base64 behind a 'base64:' marker, for example bytes
                // 'abc' become 'base64:YWJj'. Field text is kept behind 'raw:' instead, so the two
                // forms stay distinguishable.
                methodCall.put("correlationData", "base64:" + Base64.getEncoder().encodeToString(correlationDataProperty));
            } else if (correlationDataFieldText != null) {
                // Field text was not limited by the MQTT property size, so its surrogates and
                // encoded length are checked here.
                if (!isEncodableUtf8(correlationDataFieldText)) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' carries correlation data in its 'correlationData' payload field that an answer cannot carry back: it must encode to at most " + MAX_MQTT_BINARY_LENGTH + " bytes of UTF-8 and must not contain an unpaired surrogate");
                }
                methodCall.put("correlationData", "raw:" + correlationDataFieldText);
            }
        }
        // The response topic is handled only when the mapping enables it.
        if (tagMapping.isResponseTopic()) {
            // The MQTT 5 property and the payload field may both name the response topic; they must agree.
            final var responseTopicProperty = publish.getResponseTopic();
            final var responseTopicField = payloadNode.get("responseTopic");
            // As with correlation data, an absent field or a JSON null is accepted and any other
            // non-string type is refused.
            if (responseTopicField != null && !responseTopicField.isNull() && !responseTopicField.isTextual()) {
                throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' carries a 'responseTopic' payload field that is not a string but " + responseTopicField.getNodeType().name().toLowerCase(Locale.ROOT) + ". The generated request schema declares it a string, and an answer's address must be a publishable MQTT topic");
            }
            // The two sources are compared only when both are non-blank; a blank value on either
            // side counts as absent, so no conflict is raised.
            if (responseTopicProperty != null && !responseTopicProperty.isBlank()
                    && responseTopicField != null && responseTopicField.isTextual() && !responseTopicField.textValue().isBlank()) {
                if (!responseTopicProperty.equals(responseTopicField.textValue())) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' names '" + responseTopicProperty + "' in its MQTT 5 'Response Topic' property and '" + responseTopicField.textValue() + "' in its 'responseTopic' payload field. The two must agree. Send one of them, or both agreeing");
                }
            }
            final String responseTopic;
            final String responseTopicSource;
            // A non-blank property wins over the field. When both are blank or absent, no
            // responseTopic is added.
            if (responseTopicProperty != null && !responseTopicProperty.isBlank()) {
                responseTopic = responseTopicProperty;
                responseTopicSource = "its MQTT 5 'Response Topic' property";
            } else if (responseTopicField != null && responseTopicField.isTextual() && !responseTopicField.textValue().isBlank()) {
                responseTopic = responseTopicField.textValue();
                responseTopicSource = "its 'responseTopic' payload field";
            } else {
                responseTopic = null;
                responseTopicSource = null;
            }
            if (responseTopic != null) {
                // A topic containing '+' or '#' is refused, and the message names the source so
                // the sender knows which value to correct.
                if (!Topics.isValidTopicToPublish(responseTopic)) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' names '" + responseTopic + "' in " + responseTopicSource + ", which cannot be published to: an MQTT topic to publish on may not contain the wildcards '#' or '+'");
                }
                if (!isEncodableUtf8(responseTopic)) {
                    throw new RequestValidationException("a request to tag '" + writingContext.getTagName() + "' names an address in " + responseTopicSource + " that is not a usable MQTT topic: it must encode to at most " + MAX_MQTT_BINARY_LENGTH + " bytes of UTF-8 and must not contain an unpaired surrogate");
                }
                methodCall.put("responseTopic", responseTopic);
            }
        }
        // The result always holds methodName and, where enabled and present, correlationData and
        // responseTopic.
        return methodCall;
    }

    /// Decides whether the payload field's correlation data matches the MQTT 5 property: as UTF-8 text, as
    /// base64, or as base64 behind a `base64:` prefix.
    static boolean correlationMatches(@NotNull final String payloadTextField, final byte @NotNull [] property) {
        // Three readings are tried in order; for property bytes 'abc', the field texts 'abc',
        // 'YWJj' and 'base64:YWJj' all match.
        final var utf8 = payloadTextField.getBytes(StandardCharsets.UTF_8);
        if (Arrays.equals(utf8, property)) {
            return true;
        }
        if (base64Matches(payloadTextField, property)) {
            return true;
        }
        // The prefixed form is checked last, so a string starting with 'base64:' is first compared
        // as plain UTF-8 and as bare base64.
        return payloadTextField.startsWith("base64:") && base64Matches(payloadTextField.substring("base64:".length()), property);
    }

    private static boolean base64Matches(@NotNull final String encoded, final byte @NotNull [] bytes) {
        try {
            // Text that is not valid base64 counts as a mismatch instead of letting the decoder's
            // IllegalArgumentException escape.
            return Arrays.equals(Base64.getDecoder().decode(encoded), bytes);
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    /// Decides whether a string contains no unpaired surrogate and encodes to at most 65535 bytes of UTF-8.
    private static boolean isEncodableUtf8(@NotNull final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // A high surrogate passes only when a low surrogate follows it directly; a high
            // surrogate at the end or before any other char fails.
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
                    return false;
                }
                // Skip the low surrogate of the pair.
                i++;
            } else if (Character.isLowSurrogate(c)) {
                // A low surrogate with nothing in front of it pairs off with nothing.
                return false;
            }
        }
        // The byte check comes after the surrogate scan, because getBytes replaces an unpaired
        // surrogate and would hide it. A surrogate pair encodes to 4 bytes and every other char to
        // 1 to 3.
        return value.getBytes(StandardCharsets.UTF_8).length <= MAX_MQTT_BINARY_LENGTH;
    }

    /**
     * Counts the refusal and frees the queue for the next request, then republishes a copy of the
     * message under the invalid prefix.
     */
    private void redirectToInvalid(@NotNull final PUBLISH publish) {
        this.metrics.incrementWritePublishFailure();
        // Remove the refused message from the shared queue and continue with the next one.
        releaseSharedMessage(sharedTopic, publish.getUniqueId(), publish.getQoS());
        drainQueue();

        // A message that is already on an invalid topic is not republished.
        if (publish.getTopic().startsWith(INVALID_TOPIC_PREFIX)) {
            return;
        }

        // Response topic and correlation data are dropped from the republished message.
        final var sanitized = new PUBLISHFactory.Mqtt5Builder()
                .fromPublish(publish)
                .withResponseTopic(null)
                .withCorrelationData(null)
                .build();

        final var builder = new PublishBuilderImpl(configurationService).fromPublish(sanitized);
        // The original topic is kept after the prefix, for example 'plant/valve' becomes
        // '$invalid/plant/valve'.
        builder.topic(INVALID_TOPIC_PREFIX + publish.getTopic());

        publishService.publish(builder.build());

    }

    private void processRequest(@NotNull final PUBLISH publish) {

        // A message read just before stop is returned here without being written.
        if (this.stopped.get()) {
            return;
        }
        try {

            final ObjectNode methodCall;
            try {
                // Validation happens before interception, so a refused request never reaches the
                // interceptor.
                methodCall = buildMethodCall(publish);
            } catch (final RequestValidationException e) {
                LOG.warn("Refusing a southbound request on adapter '{}': {}",
                        protocolAdapter.getId(),
                        e.getMessage());
                redirectToInvalid(publish);
                return;
            }

            // Holds the original message unless the interceptor returns a replacement. The
            // completion callback below reads it to find the id to release.
            final AtomicReference<PUBLISH> messageAfterInterceptor = new AtomicReference<>(publish);
            final boolean canSendInterceptor;
            if (this.payloadInterceptor.isEnabled()) {
                final Optional<PUBLISH> lastInterceptedMessage =
                        this.payloadInterceptor.intercept(protocolAdapter.getId(), publish);

                // An empty result from the interceptor means the request must not be written, and
                // it is refused like an invalid one.
                canSendInterceptor = lastInterceptedMessage.isPresent();
                messageAfterInterceptor.set(lastInterceptedMessage.orElse(publish));

            } else {
                canSendInterceptor = true;
            }

            if (!canSendInterceptor) {
                redirectToInvalid(messageAfterInterceptor.get());
                return;
            }
            var request = messageAfterInterceptor.get();
            // A missing payload or a payload that is not JSON throws here into the outer catch,
            // which counts, releases and drops the message.
            byte[] payload = Objects.requireNonNull(request.getPayload());
            final JsonNode requestBody = objectMapper.readTree(payload);

            // With method calls enabled, the body must be an object so the parameters have
            // somewhere to go.
            if (methodCall != null) {
                if (!(requestBody instanceof final ObjectNode requestObject)) {
                    LOG.warn("Refusing a southbound method request on adapter '{}': the message is {} rather than a JSON object, so it carries neither arguments nor parameters. A transform in the mapping may have produced this shape.",
                            protocolAdapter.getId(),
                            requestBody.getNodeType());
                    redirectToInvalid(publish);
                    return;
                }
                // A method call holds its arguments in an object under the 'value' field.
                final var argumentsField = requestObject.get("value");
                // An absent 'value' is allowed and created below; any value that is not an object
                // is refused.
                if (argumentsField != null && !argumentsField.isObject()) {
                    LOG.warn("Refusing a southbound method request on adapter '{}': a method's arguments must be an object, and 'value' is {}. A transform in the mapping may have produced this shape.",
                            protocolAdapter.getId(),
                            argumentsField.getNodeType());
                    redirectToInvalid(publish);
                    return;
                }
                // The method-call parameters are passed to the adapter inside the arguments object.
                final ObjectNode arguments = argumentsField instanceof final ObjectNode existingArguments
                        ? existingArguments : requestObject.putObject("value");
                // For example {"value":{"x":1}} gains an entry next to x under this key holding
                // the parameters. A value already under the key is overwritten by set.
                arguments.set("INTERNAL_REQUEST_PARAMETERS_H9G7R9B6S0V5O8R8", methodCall);
                // The payload is re-serialised from the modified tree, so the adapter sees the
                // added parameters.
                payload = objectMapper.writeValueAsBytes(requestObject);
            } else if (requestBody.isObject()
                    && requestBody.get("value") instanceof final ObjectNode writtenValue
                    && writtenValue.has("INTERNAL_REQUEST_PARAMETERS_H9G7R9B6S0V5O8R8")) {
                // On a mapping without method calls, a request that already carries the parameters
                // key is refused, so a request cannot supply method-call parameters itself.
                LOG.warn("Refusing a southbound request on adapter '{}': the message carries method-call parameters, and method calls are not enabled on this mapping.",
                        protocolAdapter.getId());
                redirectToInvalid(publish);
                return;
            }

            // The adapter's payload class decides the shape; a body that cannot be read into it
            // throws into the outer catch.
            WritingPayload input = objectMapper.readValue(payload, protocolAdapter.getMqttPayloadClass());

            var writingInput = new WritingInputImpl(input, this.writingContext);
            var writingOutput = new WritingOutputImpl();
            var future = writingOutput.getFuture();
            // The context class loader is switched to the adapter's own loader for the duration of
            // write, and it is restored in finally even when write throws.
            final ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(protocolAdapter.getClass().getClassLoader());
                protocolAdapter.write(writingInput, writingOutput);
            } catch (Exception exception) {
                LOG.error("Write invocation on adapter '{}' threw an unhandled exception. " +
                        "Adapters should not throw Exceptions in the write method, but set them on the output object. " +
                        "Message will be dropped.", this.protocolAdapter.getId());

                // The stack trace is only logged at debug level.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Original Exception: ", exception);
                }
                // A synchronous throw is counted and released here, and the completion callback
                // below is never registered for it.
                metrics.incrementWritePublishFailure();
                releaseSharedMessage(sharedTopic, messageAfterInterceptor.get().getUniqueId(), messageAfterInterceptor.get().getQoS());
                // In the case of exceptions, the next message must be processed.
                drainQueue();
                return;
            } finally {
                Thread.currentThread().setContextClassLoader(currentContextClassLoader);
            }

            // The adapter reports its result through the output's future. Release and the next
            // drainQueue happen only once that future completes, on success or failure.
            future.whenComplete((unused, throwable) -> {
                if (throwable != null) {
                    final String errorMessage;
                    // The adapter's own error message is preferred over the throwable's, with
                    // 'unknown error' when neither is set.
                    if (null != writingOutput.getErrorMessage()) {
                        errorMessage = writingOutput.getErrorMessage();
                    } else {
                        errorMessage = Objects.requireNonNullElse(throwable.getMessage(), "unknown error");
                    }
                    logWriteFailure(throwable, errorMessage);
                    metrics.incrementWritePublishFailure();
                } else {
                    metrics.incrementWritePublishSuccess();
                }
                // Released by the id of the message that was written, which is the intercepted one
                // when the interceptor replaced it.
                releaseSharedMessage(sharedTopic, messageAfterInterceptor.get().getUniqueId(), messageAfterInterceptor.get().getQoS());
                // Continue with the next queued message.
                drainQueue();
            });

        } catch (Exception e) {
            // Errors while parsing the payload etc. end up here.
            logWriteFailure(e, Objects.requireNonNullElse(e.getMessage(), "unknown error"));
            metrics.incrementWritePublishFailure();
            // Here the id of the message as read is used, even if the interceptor had replaced it.
            releaseSharedMessage(sharedTopic, publish.getUniqueId(), publish.getQoS());
            drainQueue();
        }
    }

    /**
     * Failed reads are retried at once through drainQueue; a stopped writer neither logs nor
     * retries.
     */
    private void logPollFailure(@NotNull final Throwable throwable) {
        if (stopped.get()) {
            return;
        }
        LOG.error("Protocol adapter '{}' failed to poll message because: {}", this.protocolAdapter.getId(), throwable.getMessage());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Original Exception: ", throwable);
        }
        drainQueue();
    }

    /**
     * Only logging is skipped when stopped; callers still count the failure and release the
     * message.
     */
    private void logWriteFailure(@NotNull final Throwable throwable, @NotNull final String error) {
        if (this.stopped.get()) {
            return;
        }
        LOG.error("Protocol adapter '{}' failed to write. Message will be dropped because: {}", this.protocolAdapter.getId(), error);
        // The stack trace is only logged at debug level.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Original Exception: ", throwable);
        }
    }

    private void releaseSharedMessage(
                                             @NotNull final String sharedTopic,
                                             @NotNull final String uniqueId,
                                             @NotNull final QoS qos) {


        // Removes the message from the shared queue unless it is QoS 0; failures are only logged.
        if (qos != QoS.AT_MOST_ONCE) {
            // removeShared completes asynchronously, and callers schedule the next read without
            // waiting for it.
            FutureUtils.addExceptionLogger(clientQueuePersistence.removeShared(sharedTopic, uniqueId));
        }
    }


}
