package com.github.alsazo.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultimediaTest {

	@Test
	void detectsImageAudioVideoFromBytesAndDataUrl() {
		String[][] samples = {
			{ "\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", "image/png png I" },
			{ "ID3\u0003\0\0\0\0\0\0", "audio/mpeg mp3 A" },
			{ "RIFF\0\0\0\0AVI LIST", "video/x-msvideo avi V" }
		};
		for (String[] sample : samples) {
			byte[] bytes = sample[0].getBytes(StandardCharsets.ISO_8859_1);
			String dataUrl = "data:" + sample[1].split(" ")[0] + ";base64," + Base64.getEncoder().encodeToString(bytes);
			for (Multimedia media : List.of(Multimedia.of(bytes), Multimedia.of(dataUrl))) {
				assertEquals(sample[1], media.getMime() + " " + media.getExtention() + " " + media.getType());
				assertEquals(bytes.length, media.getSize());
			}
		}
		RuntimeException e = assertThrows(RuntimeException.class, () -> Multimedia.of("plain text".getBytes()));
		assertEquals("Unsupported mime type: text/plain", e.getMessage());
	}

}
