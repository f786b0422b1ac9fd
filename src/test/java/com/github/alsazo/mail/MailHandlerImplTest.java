/*
 * Starts a GreenMail SMTP server on a free local port, wires MailHandlerImpl with mail properties
 * and a task handler, then sends plain and multipart mails and reads back what arrived. The checks
 * cover the from address, the recipient headers, and the content type, name, Content-ID and body
 * of each part. The server keeps every received message in arrival order, so the counts grow
 * across the three sends.
 */
package com.github.alsazo.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alsazo.task.TaskHandlerImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class MailHandlerImplTest {

	private static InternetAddress[] to(String address) throws Exception {
		return InternetAddress.parse(address);
	}

	// content type, file name or content id, then the decoded content of every leaf part
	private static String parts(Part part) throws Exception {
		// A multipart concatenates its children depth first in order; a leaf gives its content
		// type, file name (null when none), Content-ID or an empty string, and content, with
		// stream content read as bytes.
		Object content = part.getContent();
		if (content instanceof Multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				text.append(parts(((Multipart) content).getBodyPart(i)));
			}
			return text.toString();
		}
		String[] id = part.getHeader("Content-ID");
		return part.getContentType() + " " + part.getFileName() + " " + (id != null ? id[0] : "") + " "
				+ (content instanceof InputStream ? new String(((InputStream) content).readAllBytes()) : content) + "\n";
	}

	@Test
	void sendsPlainAndMultipartMail() throws Exception {
		// Port 0 with dynamicPort lets the server pick any free port, which is then copied into
		// the mail properties.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		greenMail.start();
		try {
			Properties properties = new Properties();
			properties.put("mail.smtp.host", "127.0.0.1");
			properties.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
			MailProperties mailProperties = new MailProperties();
			mailProperties.setFrom("noreply@alsazo.local");
			mailProperties.setProperties(properties);
			TaskHandlerImpl taskHandler = new TaskHandlerImpl();
			taskHandler.afterPropertiesSet();
			MailHandlerImpl handler = new MailHandlerImpl();
			handler.setMailProperties(mailProperties);
			handler.setTaskHandler(taskHandler);
			// Must be called after the setters; requiresMailProperties shows it fails when the
			// properties are missing.
			handler.afterPropertiesSet();

			MailObject plain = new MailObject();
			// An explicit from overrides the configured default, while the rich mail, which sets
			// none, arrives from the default.
			plain.setFrom(new InternetAddress("boss@alsazo.local"));
			plain.setTo(to("ann@alsazo.local"));
			plain.setSubject("plain");
			plain.setPlainText("Hello Ann");
			handler.send(plain);
			assertTrue(greenMail.waitForIncomingEmail(30000, 1));
			MimeMessage received = greenMail.getReceivedMessages()[0];
			assertArrayEquals(to("boss@alsazo.local"), received.getFrom());
			assertEquals("Hello Ann", received.getContent());

			MailObject rich = new MailObject();
			rich.setTo(to("bob@alsazo.local"));
			rich.setCc(to("cid@alsazo.local"));
			rich.setBcc(to("dan@alsazo.local"));
			rich.setSubject("rich");
			rich.setPlainText("Hello plain");
			rich.setHtmlText("<p>Hello <img src=\"cid:logo\"></p>");
			rich.setMultipart(true);
			rich.setInline(new MailObject.Inline[] { new MailObject.Inline("logo", "PNGDATA".getBytes(), "image/png") });
			rich.setAttachment(new MailObject.Attachment[] { new MailObject.Attachment("a.csv", "x,y".getBytes(), "text/csv") });
			// Polls up to 300 times 100 ms, about 30 s, for a total of four messages: the plain
			// one plus one per recipient of the rich mail.
			handler.send(rich, true);
			for (int i = 0; i < 300 && greenMail.getReceivedMessages().length < 4; i++) {
				Thread.sleep(100);
			}
			assertEquals(4, greenMail.getReceivedMessages().length); // bob, cid and dan (bcc) each get one
			for (int i = 1; i < 4; i++) {
				received = greenMail.getReceivedMessages()[i];
				assertEquals("rich", received.getSubject());
				assertArrayEquals(to("noreply@alsazo.local"), received.getFrom());
				assertArrayEquals(to("bob@alsazo.local"), received.getRecipients(RecipientType.TO));
				assertArrayEquals(to("cid@alsazo.local"), received.getRecipients(RecipientType.CC));
				// Delivered copies carry no BCC header, not even dan's.
				assertNull(received.getRecipients(RecipientType.BCC));
				String parts = parts(received);
				// Expected part order: plain text, HTML, the inline image with Content-ID <logo>
				// and no file name, then the attachment with its file name and no Content-ID.
				assertTrue(parts.matches("(?s)text/plain.*Hello plain\n"
						+ "text/html.*<p>Hello <img src=\"cid:logo\"></p>\n"
						+ "image/png null <logo> PNGDATA\n"
						+ "text/csv.* a.csv  x,y\n"), parts);
			}

			// Even without the multipart flag or inline parts, the attachment still yields a plain
			// text part plus a csv part; three more deliveries bring the total to seven.
			rich.setMultipart(false);
			rich.setInline(null);
			handler.send(rich);
			assertTrue(greenMail.waitForIncomingEmail(30000, 7));
			assertTrue(parts(greenMail.getReceivedMessages()[6]).matches("(?s)text/plain.*Hello plain\n.*text/csv.* a.csv  x,y\n"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void requiresMailProperties() {
		assertEquals("mailProperties is required", assertThrows(Exception.class, () -> new MailHandlerImpl().afterPropertiesSet()).getMessage());
	}

}
