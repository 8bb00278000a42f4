package com.dorderio.parent.ui.mail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.dorderio.parent.ui.renxin.RenXinFolderElement;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * The signed-in mail account (kept under "&lt;user id&gt;_mail") and its mail: reading folders and
 * messages over IMAP and sending over SMTP, on the servers of the account's settings. Everything
 * but getData/saveData talks to the servers: call it off the main thread.
 */
public class MailUtil {
	/** How many of a folder's newest messages are listed. */
	private static final int PAGE = 50;

	/**
	 * A missing or empty value means no account is signed in, and null is returned.
	 */
	public static MailBean getData(Context context, String key) {
		String data = ShareUtil.getString(context, key);
		return TextUtils.isEmpty(data) ? null : Utility.CreateGson().fromJson(data, MailBean.class);
	}

	/** Saves the account, or forgets it when bean is null. */
	public static void saveData(Context context, String key, MailBean bean) {
		if (bean == null)
			ShareUtil.remove(context, key);
		else
			ShareUtil.putString(context, key, Utility.CreateGson().toJson(bean));
	}

	/** The servers of an account from the server's list, with its password. */
	public static MailBean fromAccount(MailAccount account) {
		MailBean bean = new MailBean();
		bean.setAccount(account.getAccount());
		bean.setPassword(account.getPassword());
		bean.setReceive_server(account.getReceive_server());
		bean.setReceive_port(account.getReceive_port());
		bean.setReceive_ssl(account.getReceive_ssl());
		bean.setSend_server(account.getSend_server());
		bean.setSend_port(account.getSend_port());
		return bean;
	}

	/**
	 * The provider's servers (EmailServiceEnity), replaced by the account's own where it has
	 * them; protocol is "smtp" or "imap".
	 */
	private static EmailServiceEnity getService(MailBean bean, String protocol) {
		// The provider's settings come from the address. The account's own host, when set,
		// replaces them.
		EmailServiceEnity service = new EmailServiceEnity(bean.getAccount(), bean.getPassword(), protocol);
		boolean smtp = protocol.equals("smtp");
		String host = smtp ? bean.getSend_server() : bean.getReceive_server();
		if (!TextUtils.isEmpty(host)) {
			service.setHOST(host);
			// The port goes with the host, so an account that sets a server must set its port too.
			// An empty port fails Integer.parseInt on connecting.
			service.setPORT(smtp ? bean.getSend_port() : bean.getReceive_port());
		}
		return service;
	}

	/**
	 * SMTP takes SSL on port 465, IMAP when the account says so (else on 993), as the provider
	 * settings do; without SSL the plain socket is used.
	 */
	private static Session getSession(MailBean bean, EmailServiceEnity service) {
		Properties props = service.initProper();
		boolean smtp = service.getMailProtocol().equals("smtp");
		// For example, IMAP on port 143 is plain when receive_ssl is null and uses SSL when
		// receive_ssl is 1. SMTP ignores receive_ssl.
		boolean ssl = (smtp || bean.getReceive_ssl() == null) ? service.getPORT().equals(smtp ? "465" : "993")
				: bean.getReceive_ssl() == 1;
		if (!ssl) {
			String prefix = smtp ? "mail.smtp." : "mail.imap.";
			props.remove(prefix + "socketFactory.class");
			props.remove(prefix + "socketFactory.port");
			props.remove(prefix + "socketFactory.fallback");
		}
		return Session.getInstance(props, new MyAuthenticator(bean.getAccount(), bean.getPassword()));
	}

	/** Signs in to the account's IMAP server; throws when that fails. */
	public static Store connectStore(MailBean bean) throws Exception {
		EmailServiceEnity service = getService(bean, "imap");
		Store store = getSession(bean, service).getStore("imap");
		// A non-numeric port also throws here and is reported like a failed sign-in.
		store.connect(service.getHOST(), Integer.parseInt(service.getPORT()), bean.getAccount(), bean.getPassword());
		return store;
	}

	/** The IMAP name of a folder shown as label: the five base folders by provider, others as they are. */
	private static Folder getFolder(Store store, MailBean bean, String label) throws Exception {
		EmailServiceEnity service = getService(bean, "imap");
		// A label naming a base folder becomes the provider's name for that folder. Any other
		// label is used as the IMAP name itself.
		for (RenXinFolderElement base : service.getBaseFolders()) {
			if (base.getName().equals(label))
				label = service.getMailFolderName(label);
		}
		// An empty provider name means the provider has no such folder. getFolders and getMessages
		// treat the resulting null as missing.
		return TextUtils.isEmpty(label) ? null : store.getFolder(label);
	}

	/** The base folders, then the account's own ones, each with its unread count. */
	public static List<RenXinFolderElement> getFolders(MailBean bean) throws Exception {
		// One connection serves the whole list and is closed even when a folder fails.
		Store store = connectStore(bean);
		try {
			EmailServiceEnity service = getService(bean, "imap");
			List<RenXinFolderElement> folders = service.getBaseFolders();
			folders.addAll(service.getFolders(store.getDefaultFolder().list()));
			List<RenXinFolderElement> result = new ArrayList<RenXinFolderElement>();
			for (RenXinFolderElement element : folders) {
				Folder folder = getFolder(store, bean, element.getName());
				// A folder the server lacks counts as 0. The -1 JavaMail may return for an unknown
				// count is clamped to 0.
				int unread = folder != null && folder.exists() ? folder.getUnreadMessageCount() : 0;
				result.add(new RenXinFolderElement(element.getName(), Math.max(unread, 0)));
			}
			return result;
		} finally {
			store.close();
		}
	}

	/**
	 * The newest messages of a folder, newest first: number, subject, from, date, and seen
	 * ("true"/"false"). A folder the server doesn't have is empty.
	 */
	public static List<HashMap<String, String>> getMessages(MailBean bean, String label) throws Exception {
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Store store = connectStore(bean);
		try {
			Folder folder = getFolder(store, bean, label);
			if (folder == null || !folder.exists())
				return rows;
			folder.open(Folder.READ_ONLY);
			int count = folder.getMessageCount();
			// Message numbers run from 1 to count, and the walk goes down from the newest, taking
			// at most PAGE. For example, 120 messages give 120 down to 71, and 30 give 30 down to
			// 1. A number stays valid only until the folder is expunged.
			for (int i = count; i > 0 && i > count - PAGE; i--) {
				Message message = folder.getMessage(i);
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("number", "" + i);
				row.put("subject", TextUtils.isEmpty(message.getSubject()) ? "(无主题)" : message.getSubject());
				row.put("from", getFrom(message));
				row.put("date", formatDate(message.getSentDate()));
				row.put("seen", "" + message.isSet(Flags.Flag.SEEN));
				rows.add(row);
			}
			// Passing false means nothing is expunged.
			folder.close(false);
			return rows;
		} finally {
			store.close();
		}
	}

	/** One message read in full (which marks it read): subject, from, to, date, text and attachment names. */
	public static HashMap<String, String> getMessage(MailBean bean, String label, int number) throws Exception {
		Store store = connectStore(bean);
		try {
			Folder folder = getFolder(store, bean, label);
			// Opened read-write so that fetching the body sets the seen flag. label must name an
			// existing folder.
			folder.open(Folder.READ_WRITE);
			Message message = folder.getMessage(number);
			HashMap<String, String> mail = new HashMap<String, String>();
			mail.put("subject", TextUtils.isEmpty(message.getSubject()) ? "(无主题)" : message.getSubject());
			mail.put("from", getFrom(message));
			mail.put("to", InternetAddress.toUnicodeString(message.getRecipients(Message.RecipientType.TO)));
			mail.put("date", formatDate(message.getSentDate()));
			List<String> attachments = new ArrayList<String>();
			String text = getText(message, attachments);
			mail.put("text", text == null ? "" : text);
			mail.put("attachments", TextUtils.join(", ", attachments));
			folder.close(false);
			return mail;
		} finally {
			store.close();
		}
	}

	/** Moves one message to another folder (copied there, then deleted here). */
	public static void moveMessage(MailBean bean, String label, int number, String toLabel) throws Exception {
		Store store = connectStore(bean);
		try {
			Folder target = getFolder(store, bean, toLabel);
			if (target == null || !target.exists())
				throw new Exception("邮箱中没有" + toLabel);
			Folder folder = getFolder(store, bean, label);
			folder.open(Folder.READ_WRITE);
			Message message = folder.getMessage(number);
			// The message is copied first, so a failed copy deletes nothing. close(true) then
			// expunges the original, which renumbers the folder's later messages.
			folder.copyMessages(new Message[]{message}, target);
			message.setFlag(Flags.Flag.DELETED, true);
			folder.close(true);
		} finally {
			store.close();
		}
	}

	private static String getFrom(Message message) throws Exception {
		// Only the first sender is shown, as "name <address>" or as the bare address.
		if (message.getFrom() == null || message.getFrom().length == 0)
			return "";
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		return TextUtils.isEmpty(from.getPersonal()) ? from.getAddress() : from.getPersonal() + " <" + from.getAddress() + ">";
	}

	private static String formatDate(Date date) {
		// Formatted in the device's time zone.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** The plain text of a part (HTML made plain when there is no plain text); attachment names go to attachments. */
	private static String getText(Part part, List<String> attachments) throws Exception {
		// Only parts marked as attachments and having a file name count as attachments. Their
		// names are decoded from MIME encoding, and returning null keeps them out of the text.
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && part.getFileName() != null) {
			attachments.add(MimeUtility.decodeText(part.getFileName()));
			return null;
		}
		if (part.isMimeType("text/plain"))
			return part.getContent().toString();
		if (part.isMimeType("text/html"))
			return Html.fromHtml(part.getContent().toString()).toString();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			String plain = null;
			String other = null;
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				String text = getText(bodyPart, attachments);
				// The first text/plain part wins. Otherwise the first other part that gave text is
				// used, such as converted HTML or a nested multipart.
				if (text != null && bodyPart.isMimeType("text/plain") && plain == null)
					plain = text;
				else if (text != null && other == null)
					other = text;
			}
			return plain != null ? plain : other;
		}
		// Other types, such as images not marked as attachments, give no text.
		return null;
	}

	/**
	 * Sends a mail from the account; to and cc hold addresses split by ";" or ",", files are
	 * attached.
	 */
	public static void send(MailBean bean, String to, String cc, String subject, String content, List<String> files) throws Exception {
		EmailServiceEnity service = getService(bean, "smtp");
		Session session = getSession(bean, service);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(bean.getAccount()));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
		if (!TextUtils.isEmpty(cc))
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc.replace(';', ',')));
		message.setSubject(subject, "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// The body goes first as one plain UTF-8 part, with the files after it.
		text.setText(content, "UTF-8");
		multipart.addBodyPart(text);
		for (String file : files)
			multipart.addBodyPart(service.createBp(file));
		message.setContent(multipart);
		message.setSentDate(new Date());
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(service.getHOST(), Integer.parseInt(service.getPORT()), bean.getAccount(), bean.getPassword());
			// The mail is delivered to every TO and CC address. The transport is closed even when
			// sending fails.
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
