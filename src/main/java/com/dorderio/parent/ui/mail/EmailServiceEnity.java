/*
 * Works out mail server settings for an account from the domain in its username and builds a
 * JavaMail Session from them. The constructor picks the host and port once, for either "smtp" or
 * the receive side. initProper turns those into properties, and getSession wraps them with the
 * credentials. The other methods map the app's five folder labels to each provider's server folder
 * names, list custom folders from a store, read saved mailbox settings and build attachment parts.
 */
package com.dorderio.parent.ui.mail;

import android.content.Context;
import android.text.TextUtils;

import com.dorderio.parent.ui.renxin.RenXinFolderElement;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.Utility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class EmailServiceEnity {

	/**
	 * Comma-separated list of provider domains.
	 */
	public static String allowMail = "139.com,qq.com,outlook.com,gmail.com,sina.com,sina.cn,126.com,163.com,yeah.net";
	
	private String USERNAME;
	private String PASSWORD;
	private String HOST;
	private String PORT;
	private String mailProtocol;// 接收协议，发送为smtp，接收为imap
	
	public EmailServiceEnity(String username, String password, String mailProtocol) {
		this.USERNAME = username;
		this.PASSWORD = password;
		this.mailProtocol = mailProtocol;
		
		if(username.contains("qq.com")) {
			if(mailProtocol.equals("smtp")) {
				HOST = "smtp.qq.com";
				PORT = "465";
			}else {
				HOST = "imap.qq.com";
				PORT = "993";
			}
			
		}else if(username.contains("139.com")){
			if(mailProtocol.equals("smtp")) {
				HOST = "smtp.139.com";
				PORT = "465";
			}else {
				HOST = "imap.139.com";
				PORT = "993";
			}
		}else if(username.contains("outlook.com")){
			if(mailProtocol.equals("smtp")) {
				HOST = "smtp-mail.outlook.com";
				PORT = "587";
			}else {
				HOST = "imap-mail.outlook.com";
				PORT = "993";
			}
		}else if(username.contains("gmail.com")){
			if(mailProtocol.equals("smtp")) {
				HOST = "smtp.gmail.com";
				PORT = "465";
			}else {
				HOST = "imap.gmail.com";
				PORT = "993";
			}
			
		}else if(username.contains("sina")){
			if(mailProtocol.equals("smtp")) {
				if(username.contains("sina.cn")){
					HOST = "smtp.sina.cn";
				}else if(username.contains("sina.com")){
					HOST = "smtp.sina.com";
				}
				PORT = "465";
			}else {
				if(username.contains("sina.cn")){
					HOST = "imap.sina.cn";
				}else if(username.contains("sina.com")){
					HOST = "imap.sina.com";
				}
				PORT = "993";
			}
			
		}else if(username.contains("126.com") || username.contains("163.com") || username.contains("yeah.net")) {
			if(mailProtocol.equals("smtp")) {
				if(username.contains("126.com")){
					HOST = "smtp.126.com";
				}else if(username.contains("163.com")){
					HOST = "smtp.163.com";
				}else if(username.contains("yeah.net")){
					HOST = "smtp.yeah.net";
				}
				PORT = "465";
			}else {
				if(username.contains("126.com")){
					HOST = "imap.126.com";
				}else if(username.contains("163.com")){
					HOST = "imap.163.com";
				}else if(username.contains("yeah.net")){
					HOST = "imap.yeah.net";
				}
				PORT = "993";
			}
			
		}else {
			if(mailProtocol.equals("smtp")) {
				HOST = "smtp.263.net";
				PORT = "465";
			}else {
				HOST = "imap.263.net";
				PORT = "993";
			}
		}
	}
	
	/**
	 * For SMTP, authentication is always on. The outlook.com host skips the SSL socket factory, so
	 * its port 587 connection starts plain and upgrades through STARTTLS. Every other host opens
	 * TLS at once through the socket factory on the chosen port, with fallback turned off. IMAP
	 * always uses the SSL socket factory on the chosen port.
	 */
	public Properties initProper() {
		Properties props = new Properties();
        if(mailProtocol.equals("smtp")) {
        	props.put("mail.smtp.host", HOST);
			props.put("mail.smtp.auth", "true");
    		if(!USERNAME.contains("126.com") && !USERNAME.contains("163.com") && !USERNAME.contains("yeah.net")) {// 网易系列不启用STARTTLS
    			props.put("mail.smtp.starttls.enable", "true");
    		}
            props.put("mail.smtp.port", PORT);
    	    if(HOST.contains("outlook.com")) {
    	    	props.setProperty("mail.smtp.ssl.trust", HOST);
    	    }else {
    	    	props.setProperty("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
    	    	props.setProperty("mail.smtp.socketFactory.port", PORT);
        	    props.setProperty("mail.smtp.socketFactory.fallback", "false");
    	    }
            
        }else {
        	props.setProperty("mail.store.protocol", "imap");
        	props.setProperty("mail.imap.host", HOST);
        	// Turns off the AUTHENTICATE LOGIN command, so JavaMail uses the plain IMAP LOGIN
        	// command instead.
        	props.setProperty("mail.imap.auth.login.disable", "true");
        	props.setProperty("mail.imap.port", PORT);
        	props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    	    props.setProperty("mail.imap.socketFactory.port", PORT);
        }
        
        return props;
	}
	
	/**
	 * Each call builds a new Session from freshly computed properties rather than reusing a shared
	 * default one. Debug mode traces the whole protocol exchange.
	 */
	public Session getSession() {
        // 创建Session实例对象
        Session session = Session.getInstance(initProper(), new MyAuthenticator(USERNAME, PASSWORD));
        session.setDebug(true);
        return session;
	}
	
	/**
	 * Maps one of the five labels from getBaseFolders to this account's server folder name. The
	 * inbox label gives INBOX for every account. An unknown label, or an account matching none of
	 * the listed domains, gives an empty string.
	 */
	public String getMailFolderName(String type){
		String name = "";
		if(type.equals("收件箱")){
			name = "INBOX";//是通用的
		}else if(type.equals("已发送")){
			if(USERNAME.contains("qq.com")){
				name = "Sent Messages";
			}else if(USERNAME.contains("139.com")){
				name = "已发送";
			}else if(USERNAME.contains("outlook.com")){
				name = "Sent";
			}else if(USERNAME.contains("gmail.com")){
				name = "[Gmail]/已发邮件";
			}else if(USERNAME.contains("sina")){
				name = "已发送";
			}else if(USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "已发送";
			}
		}else if(type.equals("已删除")){
			if(USERNAME.contains("qq.com")){
				name = "Deleted Messages";
			}else if(USERNAME.contains("139.com")){
				name = "已删除";
			}else if(USERNAME.contains("outlook.com")){
				name = "Deleted";
			}else if(USERNAME.contains("gmail.com")){
				name = "[Gmail]/已删除邮件";
			}else if(USERNAME.contains("sina")){
				name = "已删除";
			}else if(USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "已删除";
			}
		}else if(type.equals("草稿箱")){
			if(USERNAME.contains("qq.com")){
				name = "Drafts";
			}else if(USERNAME.contains("139.com")){
				name = "草稿箱";
			}else if(USERNAME.contains("outlook.com")){
				name = "Drafts";
			}else if(USERNAME.contains("gmail.com")){
				name = "[Gmail]/草稿";
			}else if(USERNAME.contains("sina")){
				name = "草稿夹";
			}else if(USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "草稿箱";
			}
		}else if(type.equals("垃圾箱")){
			if(USERNAME.contains("qq.com")){
				name = "Junk";
			}else if(USERNAME.contains("139.com")){
				name = "垃圾邮件";
			}else if(USERNAME.contains("outlook.com")){
				name = "Junk";
			}else if(USERNAME.contains("gmail.com")){
				name = "[Gmail]/垃圾邮件"; 
			}else if(USERNAME.contains("sina")){
				name = "垃圾邮件";
			}else if(USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				name = "垃圾邮件";
			}
		}
		return name;
	}
	
	/**
	 * Static form of the deleted-folder lookup in getMailFolderName that takes the account
	 * directly; it returns an empty string for unlisted domains.
	 */
	public static String getName(String account){
		String name = "";
		if(account.contains("qq.com")){
			name = "Deleted Messages";
		}else if(account.contains("139.com")){
			name = "已删除";
		}else if(account.contains("outlook.com")){
			name = "Deleted";
		}else if(account.contains("gmail.com")){
			name = "[Gmail]/已删除邮件"; 
		}else if(account.contains("sina")){
			name = "已删除";
		}else if(account.contains("126.com") || account.contains("163.com") || account.contains("yeah.net")) {
			name = "已删除";
		}
		return name;
	}
	
	/**
	 * Reads settings saved as JSON under the user id key, and returns null when nothing is stored
	 * or the stored string is empty.
	 */
	public MailBean getMailInfo(Context context, String userId) {// 邮箱设置信息
		MailBean mailBean;
		String mailData = "";
		mailData = ShareUtil.getString(context, userId);
		if (!TextUtils.isEmpty(mailData)) {
			mailBean = Utility.CreateGson().fromJson(mailData, MailBean.class);
		} else {
			mailBean = null;
		}
		return mailBean;
	}
	
	/**
	 * The file name is MIME-encoded so non-ASCII names survive in headers. On an encoding or
	 * messaging error the stack trace is printed and the part is still returned, possibly without
	 * its data or file name set.
	 */
	public BodyPart createBp( String filePath ){   
		//创建一个包含附件内容的BodyPart   
		BodyPart mBodyPart = new MimeBodyPart();   
		//得到数据源   
		FileDataSource fds = new FileDataSource(filePath);   
		try {   
		//得到附件本身并至入BodyPart   
		mBodyPart.setDataHandler(new DataHandler(fds));   
		//得到文件名同样至入BodyPart   
		mBodyPart.setFileName(MimeUtility.encodeText(fds.getName()));   
		} catch (UnsupportedEncodingException e) {   
		e.printStackTrace(); 
		} catch (MessagingException e) {   
		e.printStackTrace();   
		}   
		return mBodyPart;   
	}
	
	

	/**
	 * Labels come in display order with a count of zero; these are exactly the labels
	 * getMailFolderName accepts.
	 */
	public List<RenXinFolderElement> getBaseFolders(){
		List<RenXinFolderElement> elements = new ArrayList<RenXinFolderElement>();
		
		elements.add(new RenXinFolderElement("收件箱", 0));
		elements.add(new RenXinFolderElement("已发送", 0));
		elements.add(new RenXinFolderElement("已删除", 0));
		elements.add(new RenXinFolderElement("草稿箱", 0));
		elements.add(new RenXinFolderElement("垃圾箱", 0));
		
		return elements;
	}
	
	/**
	 * Lists the folders that are not one of the five base folders. For sina, 126/163/yeah.net and
	 * outlook.com accounts, skipping a top-level folder also skips its children. For gmail.com,
	 * children are scanned even when the parent is excluded, so "[Gmail]/Starred" is added but
	 * "[Gmail]/草稿" is not. For other accounts no top-level folder is added, only children. Each
	 * list() call asks the store for that folder's children.
	 */
	public List<RenXinFolderElement> getFolders(Folder[] allFolder) throws MessagingException{
		
		// 收集除基础文件夹外的自定义文件夹及其子文件夹
		List<RenXinFolderElement> lists = new ArrayList<>();
		
		for (int i = 0; i < allFolder.length; i++) {
			System.out.println("文件夹----->" + allFolder[i].getFullName());
			if (USERNAME.contains("sina") || USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
				String folderName = allFolder[i].getFullName();
				if (folderName.contains("INBOX") || folderName.contains("草稿") || folderName.contains("已发送")
						|| folderName.contains("已删除") || folderName.contains("垃圾邮件")) {
					continue;
				} else {
					lists.add(new RenXinFolderElement(folderName, 0));
				}
			} else if (USERNAME.contains("gmail.com")) {
				String folderName = allFolder[i].getFullName();
				if (!folderName.contains("INBOX") && !folderName.contains("Gmail")) {
					lists.add(new RenXinFolderElement(folderName, 0));
				}
			} else if (USERNAME.contains("outlook.com")) {
				String folderName = allFolder[i].getFullName();
				if (folderName.toUpperCase().contains("INBOX") || folderName.contains("Drafts")
						|| folderName.contains("Sent") || folderName.contains("Junk")
						|| folderName.contains("Deleted")) {
					continue;
				} else {
					lists.add(new RenXinFolderElement(folderName, 0));
				}
			}
			// A child is kept unless its full name holds one of the base-folder keywords in either
			// language, or INBOX in any letter case.
			Folder[] fs = allFolder[i].list();
			for (int j = 0; j < fs.length; j++) {
				String name = fs[j].getFullName();
				System.out.println("子文件夹----->" + name);
				if (name.contains("删除") || name.contains("垃圾") || name.contains("草稿") || name.contains("已发")
						|| name.contains("Junk") || name.contains("Deleted") || name.contains("Drafts")
						|| name.contains("Sent") || name.toUpperCase().contains("INBOX")) {

				} else {
					lists.add(new RenXinFolderElement(name, 0));
				}
			}
		}
		
		return lists;
	}

	public String getUSERNAME() {
		return USERNAME;
	}

	/**
	 * Setters only change the stored values; host and port are not recomputed when the username or
	 * protocol change later.
	 */
	public void setUSERNAME(String uSERNAME) {
		USERNAME = uSERNAME;
	}

	public String getPASSWORD() {
		return PASSWORD;
	}

	public void setPASSWORD(String pASSWORD) {
		PASSWORD = pASSWORD;
	}

	public String getHOST() {
		return HOST;
	}

	public void setHOST(String hOST) {
		HOST = hOST;
	}

	public String getPORT() {
		return PORT;
	}

	public void setPORT(String pORT) {
		PORT = pORT;
	}

	public String getMailProtocol() {
		return mailProtocol;
	}

	public void setMailProtocol(String mailProtocol) {
		this.mailProtocol = mailProtocol;
	}
}
