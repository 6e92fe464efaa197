/*
 * Data object holding one certificate string, with Lombok accessors, equality and both
 * constructors for JSON round trips.
 */
package com.brarilix.southbound.functionblocks.certificate;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's certificate in PEM form.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CertificateDto implements BaseDto {
    private String certificate;
}
