// Stand-in for the broker's field-mapping instruction: copy the source field of a payload to the destination field.
package com.hivemq.persistence.mappings.fieldmapping;

import org.jetbrains.annotations.Nullable;

public record Instruction(@Nullable String sourceFieldName, @Nullable String destinationFieldName) {
}
