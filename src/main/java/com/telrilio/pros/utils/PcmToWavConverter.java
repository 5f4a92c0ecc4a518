/*
 * Wraps a headerless PCM file in a WAV container by reading the whole raw file into memory and
 * writing a 44-byte RIFF header for mono 16-bit PCM at the given sample rate, followed by the
 * unchanged bytes. The read and write phases each track success in status, and the method returns
 * true only when both complete. Failures are logged instead of thrown. The three helpers write
 * header fields byte by byte in little-endian order.
 */
package com.telrilio.pros.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmToWavConverter {


    public static boolean convertRawToWav(File rawFile, File wavFile, int samplingFrequency) {
        DataInputStream in;
        DataOutputStream out;
        // Files shorter than 100 bytes are rejected before any stream is opened.
        if (rawFile.length() < 100) {
            AppLogger.warn("AUDIO DECODE RAW file length < 100");
            return false;
        }
        byte[] data = new byte[(int) rawFile.length()];

        boolean status = false;

        // The outer catch covers failures opening or closing the input stream; the inner catch
        // covers the read.
        try {
            in = new DataInputStream(new FileInputStream(rawFile));
            try {
                in.read(data);
                status = true;
            } catch (Exception ex) {
                AppLogger.logException(ex, "AUDIO DECODE reading raw file failed");
                status = false;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex, "AUDIO DECODE reading raw file failed");
            status = false;
        }
        if (!status) {
            return false;  /// file read failed
        }
        // Reset so that true is returned only if the whole WAV is written.
        status = false;

        try {
            out = new DataOutputStream(new FileOutputStream(wavFile));
            try {
                final int totalAudioLen = data.length;

                writeAscii(out, "RIFF");
                // The RIFF size counts everything after this field: 4 for "WAVE", 8 + 16 for the
                // fmt chunk header and body, and 8 + data for the data chunk; 32000 data bytes
                // give 32036, the file size minus 8.
                writeInt(out, 4 + (8 + 16) + (8 + totalAudioLen));
                writeAscii(out, "WAVE");
                writeAscii(out, "fmt ");
                writeInt(out, 16); // Sub-chunk size. 16 for PCM
                writeShort(out, (short) 1); // AudioFormat. 1 for PCM
                writeShort(out, (short) 1); // Number of channels. 1 for mono.
                writeInt(out, samplingFrequency); // Sample rate.
                // sampleRate × 1 channel × 2 bytes per sample, e.g. 16000 Hz gives 32000 bytes per
                // second.
                writeInt(out, samplingFrequency * 2); // Byte rate.
                // Bytes per sample frame: 1 channel × 2 bytes.
                writeShort(out, (short) 2); // Block align.
                writeShort(out, (short) 16); // Bits per sample.
                writeAscii(out, "data");
                writeInt(out, totalAudioLen);

                out.write(data);
                status = true;
            } catch (Exception ex) {
                AppLogger.logException(ex, "AUDIO DECODE writing to WAV file failed");
                status = false;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex, "AUDIO DECODE writing to WAV file failed");
            status = false;
        }
        return status;
    }

    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so the shifts emit the value low byte
     * first as WAV requires, e.g. 16000 = 0x3E80 is written as 80 3E 00 00.
     */
    private static void writeInt(DataOutputStream output, int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same little-endian order for 16-bit header fields, e.g. 16 is written as 10 00.
     */
    private static void writeShort(DataOutputStream output, short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low 8 bits of each char, which matches ASCII chunk tags such as "RIFF" and "fmt
     * ".
     */
    private static void writeAscii(DataOutputStream output, String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
