/*
 * Holds the app's Terms of Use text as two fixed LegalDocument values, one in Russian and one in
 * English, and hands a composable caller the one that matches the device's current first locale.
 * The text is built in code from string literals, not read from Android resources or the network,
 * so every wording change is a source edit followed by a rebuild. Both documents are created once,
 * when the object is first used, and are then shared by every caller. VERSION sits beside them and
 * is read directly. The only thing that varies between calls is which of the two prepared
 * documents is returned.
 */
package com.ixronex.oriko.ui.legal

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * As a Kotlin object, this is a single instance that is initialized on first access, with the JVM
 * class-initialization lock guarding that step. The ru and en properties are therefore constructed
 * together at that moment and kept for the rest of the process, even if only one language is ever
 * shown. The property initializers run in declaration order, but document() is not called during
 * initialization, so declaring it above ru and en causes no ordering problem.
 */
object TermsOfUseContent {
    /**
     * Nothing in this object ties this constant to the updated lines of ru and en. All three are
     * edited by hand and must be changed together when the text is revised. Because it is a const
     * val, Kotlin inlines the string into every call site at compile time, so modules that read it
     * pick up a new value only after they are recompiled.
     */
    const val VERSION: String = "2026-08-21"

    /**
     * This must be called from inside a composition, because reading LocalConfiguration.current
     * outside one is not allowed in Compose. That read also subscribes the calling composable to
     * the configuration local, so when a new Configuration is provided, the caller recomposes and
     * asks again. The result is not wrapped in remember because each call only returns one of two
     * existing instances. Nothing is allocated or parsed here, and repeated calls for the same
     * locale return the identical object.
     */
    @Composable
    fun document(): LegalDocument {
        // Only the highest-priority locale in the configuration's list is consulted, and only its
        // language part. For example, ru-RU and ru-KZ both give "ru", and en-GB gives "en". A user
        // whose list is [uk, ru] has first language "uk", so that user gets English even though
        // Russian appears later in the list. Locale.getLanguage returns the code in lowercase, and
        // it returns an empty string when no language is set. That empty value then falls through
        // to English on the next line.
        val language = LocalConfiguration.current.locales[0].language
        // The match is an exact comparison against "ru". Every other language, including an empty
        // one, falls back to the English document, so English is the effective default. As a
        // traced case, de-DE yields "de", which is not "ru", so en is returned. Supporting a third
        // language requires two changes: a new private LegalDocument value, and a branch here that
        // selects it before the English fallback.
        return if (language == "ru") ru else en
    }

    /**
     * The Russian document has a title, a dated "updated" line, three intro paragraphs and 21
     * sections. The section numbers are typed into each title by hand rather than generated, so
     * inserting, removing or reordering a section means renumbering every later title. The en list
     * must then be changed the same way to keep the two versions aligned. Within a body, a double
     * line break separates paragraphs and a single line break separates lines of the contact
     * blocks. The contact email appears in the intro, in section 12 and in section 21, so a change
     * to it touches all three places.
     */
    private val ru = LegalDocument(
        title = "Пользовательское соглашение Орико",
        updated = "Дата последнего обновления: 21 августа 2026 года",
        intro = listOf(
            "Настоящее Пользовательское соглашение (далее — «Соглашение») регулирует отношения между владельцем сервиса Орико и пользователями мобильного приложения, веб-сайта и иных компонентов сервиса Орико.",
            "Владелец Сервиса: Петров Иван Николаевич\nСайт: https://service.example/ru\nEmail: contact@service.example",
            "Регистрируясь в Орико или продолжая использовать Сервис, пользователь подтверждает, что ознакомился с Соглашением, понимает и принимает его условия. Если пользователь не согласен с условиями, он должен прекратить использование Орико.",
        ),
        sections = listOf(
            LegalDocumentSection(
                title = "1. Общие положения",
                body = "Орико — информационный сервис для общения, публикации материалов, ведения публичного профиля, просмотра пользовательского контента и использования иных доступных функций.\n\nФункциональность может включать регистрацию и учетную запись, профиль, публичную ленту, публикации, личные и групповые чаты, обмен изображениями, файлами, голосовыми и видеосообщениями, поиск пользователей, поиск знакомых по контактам устройства с разрешения пользователя, push-уведомления и иные функции.\n\nНастоящее Соглашение применяется совместно с Политикой конфиденциальности Орико.",
            ),
            LegalDocumentSection(
                title = "2. Регистрация и учетная запись",
                body = "Для доступа к отдельным функциям необходимо создать учетную запись. Пользователь обязан предоставлять достоверные сведения и обеспечивать конфиденциальность данных доступа.\n\nПри регистрации могут использоваться адрес электронной почты, номер телефона, имя пользователя (username), отображаемое имя и пароль.\n\nЗапрещается выдавать себя за другое лицо или организацию, вводить пользователей в заблуждение относительно личности либо использовать чужие персональные данные без соответствующих оснований.",
            ),
            LegalDocumentSection(
                title = "3. Профиль",
                body = "Пользователь может выбирать имя пользователя, отображаемое имя, аватар, описание, баннер и иные доступные элементы профиля. Информация публичного профиля может быть доступна другим пользователям.\n\nЗапрещается использовать элементы профиля для нарушения закона, прав третьих лиц, мошенничества или введения пользователей в заблуждение.",
            ),
            LegalDocumentSection(
                title = "4. Пользовательский контент",
                body = "Пользователь может создавать, загружать, отправлять и публиковать тексты, изображения, фотографии, файлы, голосовые сообщения, видеоматериалы и иной поддерживаемый контент.\n\nПользователь сохраняет принадлежащие ему права на созданный контент и подтверждает наличие необходимых прав и разрешений для его размещения. Пользователь несет ответственность за размещаемый им контент и последствия его публикации или передачи.",
            ),
            LegalDocumentSection(
                title = "5. Лицензия на пользовательский контент",
                body = "Размещая контент, пользователь предоставляет владельцу Орико неисключительное и безвозмездное право использовать его только в объеме, необходимом для хранения, технической обработки, передачи другим пользователям в соответствии с выбранной функцией, отображения в интерфейсе, создания технических и резервных копий, обеспечения работы и безопасности Сервиса.\n\nЭто не означает переход права собственности или исключительных прав на контент. Орико не получает право продавать пользовательский контент третьим лицам только на основании его размещения в Сервисе.",
            ),
            LegalDocumentSection(
                title = "6. Публичные публикации",
                body = "Контент, размещенный пользователем в публичных разделах Орико, может быть доступен другим пользователям. Пользователь самостоятельно определяет содержание публикаций и не должен размещать публично информацию, которую не желает раскрывать соответствующей аудитории.",
            ),
            LegalDocumentSection(
                title = "7. Личные и групповые чаты",
                body = "Пользователь обязан соблюдать Соглашение как в публичных, так и в непубличных функциях Сервиса. Запрещенный контент не становится допустимым из-за передачи в личном или групповом чате.\n\nТекстовые сообщения в поддерживаемых беседах защищаются сквозным шифрованием. Если необходимое шифрование выполнить невозможно, текст не передается серверу и может оставаться локально на устройстве до повторной попытки отправки.\n\nСквозное шифрование текстовых сообщений не означает аналогичную защиту всех типов данных. Медиафайлы и вложения могут храниться сервером без сквозного шифрования.",
            ),
            LegalDocumentSection(
                title = "8. Запрещенный контент и действия",
                body = "Орико придерживается политики абсолютной нетерпимости (zero tolerance) к недопустимому контенту и агрессивному поведению пользователей.\n\nЗапрещается нарушать применимое законодательство; публиковать незаконный контент; угрожать, преследовать или систематически травить пользователей; распространять материалы сексуальной эксплуатации несовершеннолетних; публиковать интимные материалы без согласия; использовать Сервис для мошенничества, обмана, социальной инженерии, спама или массовых нежелательных рассылок; незаконно собирать или распространять персональные данные; распространять вредоносное ПО; получать несанкционированный доступ; обходить механизмы безопасности; создавать чрезмерную нагрузку на инфраструктуру; нарушать права других лиц.",
            ),
            LegalDocumentSection(
                title = "9. Жалобы, модерация и блокировки",
                body = "Орико предоставляет пользователям инструменты жалоб на контент и блокировки других пользователей в публичной части Сервиса (лента, посты, комментарии, публичные профили). Жалобы, поданные через эти инструменты, рассматриваются командой модерации Орико, как правило, в течение 24 часов с момента подачи.\n\nВ зависимости от нарушения могут применяться предупреждение, ограничение функций или видимости, удаление контента и удаление аккаунта нарушителя, временная или постоянная блокировка учетной записи и иные разумные меры.\n\nПри очевидном или существенном нарушении меры могут быть приняты без предварительного предупреждения. Наличие модерации не означает предварительную проверку каждой публикации или сообщения.",
            ),
            LegalDocumentSection(
                title = "10. Интеллектуальная собственность Орико",
                body = "Права на программный код, интерфейс, дизайн, графические элементы, наименование, логотип и иные материалы принадлежат соответствующим правообладателям. Пользователь получает ограниченное право использовать Сервис по назначению.\n\nБез разрешения запрещается неправомерно копировать или распространять код, извлекать исходный код, создавать производные продукты на основе защищенных элементов либо использовать средства индивидуализации так, чтобы создавать ложное впечатление официального партнерства или одобрения.",
            ),
            LegalDocumentSection(
                title = "11. Безопасность",
                body = "Запрещаются попытки несанкционированного доступа к инфраструктуре, обхода авторизации, получения чужих учетных данных, вмешательства в сетевой обмен, вредоносной эксплуатации уязвимостей или нарушения нормальной работы Сервиса. Об обнаруженной уязвимости можно сообщить владельцу Орико.",
            ),
            LegalDocumentSection(
                title = "12. Удаление контента и учетной записи",
                body = "Пользователь может удалять свой контент в пределах доступной функциональности. Орико вправе удалить или ограничить доступ к контенту при нарушении Соглашения, закона, прав третьих лиц или угрозе безопасности.\n\nПользователь вправе запросить удаление учетной записи через соответствующую функцию приложения либо по адресу contact@service.example. Орико может запросить подтверждение принадлежности аккаунта. Связанные данные и контент удаляются в соответствии с Политикой конфиденциальности, кроме случаев обязательного или иного законного хранения.",
            ),
            LegalDocumentSection(
                title = "13. Доступность и изменение Сервиса",
                body = "Орико развивается и может добавлять, изменять или прекращать отдельные функции, менять интерфейс, проводить технические работы и временно ограничивать доступ для обеспечения безопасности или работоспособности. Непрерывная и безошибочная доступность не гарантируется.",
            ),
            LegalDocumentSection(
                title = "14. Сторонние сервисы",
                body = "Для отдельных функций могут использоваться сторонние технологические сервисы и инфраструктура, в том числе для доставки push-уведомлений. Обработка информации такими поставщиками регулируется применимым законодательством и их условиями и политиками.",
            ),
            LegalDocumentSection(
                title = "15. Ответственность пользователя",
                body = "Пользователь отвечает за свои действия, размещаемый контент, последствия добровольного раскрытия информации и соблюдение прав третьих лиц и применимого законодательства.",
            ),
            LegalDocumentSection(
                title = "16. Ограничение ответственности",
                body = "Орико предоставляется в текущем состоянии. В пределах, допускаемых законом, владелец не отвечает за действия других пользователей, созданный ими контент или последствия добровольного взаимодействия пользователей.\n\nОрико не гарантирует достоверность или безопасность любого пользовательского контента и не отвечает за перебои вне разумного контроля владельца, включая сбои сетей связи, инфраструктуры третьих лиц и операционных систем. Ничто в Соглашении не исключает ответственность, которую нельзя исключить законом.",
            ),
            LegalDocumentSection(
                title = "17. Конфиденциальность",
                body = "Обработка персональных данных осуществляется в соответствии с отдельной Политикой конфиденциальности Орико, которая дополняет настоящее Соглашение.",
            ),
            LegalDocumentSection(
                title = "18. Изменение Соглашения",
                body = "Соглашение может обновляться в связи с развитием Орико, изменением законодательства или правил использования. Актуальная редакция публикуется на официальном сайте. При существенных изменениях пользователи могут быть дополнительно уведомлены доступными средствами.",
            ),
            LegalDocumentSection(
                title = "19. Прекращение использования",
                body = "Пользователь вправе прекратить использование Орико и инициировать удаление учетной записи в любое время. Орико вправе ограничить или прекратить доступ при существенном или неоднократном нарушении Соглашения, законодательства либо угрозе безопасности.",
            ),
            LegalDocumentSection(
                title = "20. Применимое законодательство",
                body = "Соглашение регулируется применимым законодательством с учетом обязательных норм, распространяющихся на пользователя по месту его нахождения. Ничто не ограничивает права пользователя, которые не могут быть ограничены договором. Стороны стремятся урегулировать разногласия путем обращения и обмена информацией до применения иных законных способов защиты.",
            ),
            LegalDocumentSection(
                title = "21. Контактная информация",
                body = "Сервис: Орико\nВладелец: Петров Иван Николаевич\nEmail: contact@service.example\nСайт: https://service.example/ru\n\nАктуальная версия Пользовательского соглашения размещается на официальном сайте Орико.",
            ),
        ),
    )

    /**
     * The English document mirrors the Russian one paragraph for paragraph. It has the same three
     * intro entries and the same 21 sections in the same order, with matching numbers in the
     * titles, so an index into either sections list refers to the same clause. Because document()
     * returns this value for every locale whose language is not "ru", it is the version most users
     * outside Russian-language settings will see. Its "updated" line writes the date in English
     * prose form, independently of the VERSION string. Like ru, it repeats the owner and contact
     * block in both the intro and section 21.
     */
    private val en = LegalDocument(
        title = "Oriko Terms of Use",
        updated = "Last updated: August 21, 2026",
        intro = listOf(
            "These Terms of Use (the “Terms”) govern the relationship between the owner of Oriko and users of the Oriko mobile application, website, and other components of the Oriko service.",
            "Service owner: Ivan Nikolaevich Petrov\nWebsite: https://service.example/en\nEmail: contact@service.example",
            "By registering for Oriko or continuing to use the Service, the user acknowledges that they have read, understood, and accepted these Terms. If the user does not agree, they must stop using Oriko.",
        ),
        sections = listOf(
            LegalDocumentSection(
                title = "1. General provisions",
                body = "Oriko is an information service for communication, publishing content, maintaining a public profile, viewing user content, and using other available features.\n\nFeatures may include account registration, profiles, a public feed, posts, personal and group chats, images, files, voice and video messages, user discovery, contact-based discovery with permission, push notifications, and other features.\n\nThese Terms apply together with the Oriko Privacy Policy.",
            ),
            LegalDocumentSection(
                title = "2. Registration and account",
                body = "Some features require an account. Users must provide accurate information and keep access credentials confidential.\n\nRegistration may use an email address, phone number, username, display name, and password.\n\nUsers must not impersonate another person or organization, mislead others about their identity, or use another person's personal data without an appropriate basis.",
            ),
            LegalDocumentSection(
                title = "3. Profile",
                body = "Users may choose a username, display name, avatar, bio, banner, and other available profile elements. Public profile information may be visible to other users.\n\nProfile elements must not be used to violate law, third-party rights, commit fraud, or mislead users.",
            ),
            LegalDocumentSection(
                title = "4. User Content",
                body = "Users may create, upload, send, and publish text, images, photographs, files, voice messages, videos, and other supported content.\n\nUsers retain their rights in content they create and represent that they have the rights and permissions necessary to provide it. Users are responsible for their content and the consequences of publishing or sending it.",
            ),
            LegalDocumentSection(
                title = "5. License to User Content",
                body = "By providing content, the user grants the owner of Oriko a non-exclusive, royalty-free right to use that content only as necessary to store and technically process it, transmit it to other users according to the selected feature, display it in Oriko, create technical and backup copies, and operate and secure the Service.\n\nThis does not transfer ownership or exclusive rights in User Content. Oriko does not acquire a right to sell User Content to third parties merely because it was provided through the Service.",
            ),
            LegalDocumentSection(
                title = "6. Public posts",
                body = "Content posted in public areas of Oriko may be available to other users. Users choose what to publish and should not publicly provide information they do not wish to disclose to the relevant audience.",
            ),
            LegalDocumentSection(
                title = "7. Personal and group chats",
                body = "Users must comply with these Terms in both public and non-public features. Prohibited content does not become permissible merely because it is sent in a private or group chat.\n\nText messages in supported conversations are protected by end-to-end encryption. If required encryption cannot be completed, the text is not transmitted to the server and may remain locally on the device until the user retries sending it.\n\nEnd-to-end encryption of text messages does not mean that every type of data receives the same protection. Media files and attachments may be stored by the server without end-to-end encryption.",
            ),
            LegalDocumentSection(
                title = "8. Prohibited content and conduct",
                body = "Oriko has a zero-tolerance policy toward objectionable content and abusive user behavior.\n\nUsers must not violate applicable law; publish illegal content; threaten, harass, or systematically bully others; distribute child sexual exploitation material; publish intimate material without consent; use the Service for fraud, deception, social engineering, spam, or unsolicited bulk messaging; unlawfully collect or disclose personal data; distribute malware; gain unauthorized access; bypass security controls; impose excessive load on infrastructure; or infringe the rights of others.",
            ),
            LegalDocumentSection(
                title = "9. Reports, moderation, and blocking",
                body = "Oriko provides tools for reporting content and blocking other users across the public parts of the Service (feed, posts, comments, public profiles). Reports submitted through these tools are reviewed by Oriko's moderation team, typically within 24 hours of submission.\n\nDepending on the violation, measures may include warnings, feature or visibility restrictions, content removal and removal of the offending account, temporary or permanent account suspension, and other reasonable actions.\n\nFor clear or serious violations, action may be taken without prior notice. Moderation does not mean that Oriko pre-reviews every post or message.",
            ),
            LegalDocumentSection(
                title = "10. Oriko intellectual property",
                body = "Rights in the software code, interface, design, graphics, name, logo, and other Oriko materials belong to their respective rights holders. Users receive a limited right to use the Service for its intended purpose.\n\nWithout authorization, users must not unlawfully copy or distribute code, extract source code, create derivative products from protected elements, or use Oriko branding in a way that falsely suggests official partnership or endorsement.",
            ),
            LegalDocumentSection(
                title = "11. Security",
                body = "Attempts to gain unauthorized access to infrastructure, bypass authorization, obtain another user's credentials, interfere with network communications, maliciously exploit vulnerabilities, or disrupt normal operation are prohibited. Potential vulnerabilities may be reported to the owner of Oriko.",
            ),
            LegalDocumentSection(
                title = "12. Content and account deletion",
                body = "Users may delete their content where supported. Oriko may remove or restrict content that violates these Terms, law, third-party rights, or Service security.\n\nUsers may request account deletion through the relevant in-app feature or by contacting contact@service.example. Oriko may reasonably verify account ownership. Associated data and content are deleted in accordance with the Privacy Policy, except where retention is legally required or otherwise permitted on a lawful basis.",
            ),
            LegalDocumentSection(
                title = "13. Availability and changes to the Service",
                body = "Oriko evolves and may add, change, or discontinue features, modify the interface, perform maintenance, and temporarily restrict access for security or operational reasons. Continuous and error-free availability is not guaranteed.",
            ),
            LegalDocumentSection(
                title = "14. Third-party services",
                body = "Third-party technology services and infrastructure may be used for certain functions, including push-notification delivery. Processing by such providers is subject to applicable law and their relevant terms and policies.",
            ),
            LegalDocumentSection(
                title = "15. User responsibility",
                body = "Users are responsible for their actions, their User Content, the consequences of voluntarily disclosing information, and compliance with third-party rights and applicable law.",
            ),
            LegalDocumentSection(
                title = "16. Limitation of liability",
                body = "Oriko is provided in its current state. To the extent permitted by law, the owner is not responsible for the conduct of other users, content created by them, or consequences of voluntary interactions between users.\n\nOriko does not guarantee that User Content is accurate or safe and is not responsible for interruptions outside the owner's reasonable control, including failures of communications networks, third-party infrastructure, or operating systems. Nothing in these Terms excludes liability that cannot lawfully be excluded.",
            ),
            LegalDocumentSection(
                title = "17. Privacy",
                body = "Personal data is processed in accordance with the separate Oriko Privacy Policy, which supplements these Terms.",
            ),
            LegalDocumentSection(
                title = "18. Changes to these Terms",
                body = "These Terms may be updated as Oriko develops or as laws or Service rules change. The current version is published on the official website. Users may receive additional notice of material changes through available means.",
            ),
            LegalDocumentSection(
                title = "19. Termination of use",
                body = "Users may stop using Oriko and initiate account deletion at any time. Oriko may restrict or terminate access for material or repeated violations of these Terms, applicable law, or threats to Service or user security.",
            ),
            LegalDocumentSection(
                title = "20. Applicable law",
                body = "These Terms are governed by applicable law, taking into account mandatory rules that apply to a user based on their location. Nothing in these Terms limits rights that cannot be contractually limited. The parties should seek to resolve disputes through communication before using other lawful remedies.",
            ),
            LegalDocumentSection(
                title = "21. Contact information",
                body = "Service: Oriko\nOwner: Ivan Nikolaevich Petrov\nEmail: contact@service.example\nWebsite: https://service.example/en\n\nThe current version of these Terms of Use is published on the official Oriko website.",
            ),
        ),
    )
}
