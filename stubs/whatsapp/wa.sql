-- Stand-in for WhatsApp's wa.db: the contacts that the plug-in reads.
CREATE TABLE wa_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT NOT NULL UNIQUE, is_whatsapp_user BOOLEAN NOT NULL,
	display_name TEXT);
