/*
 * Holds the app's privacy policy text in two languages as fixed data and gives one of them to
 * Compose UI code. Both texts are built once, when the singleton below is first accessed. Each is
 * a LegalDocument made of a title, an update line, a list of intro paragraphs and an ordered list
 * of titled sections. The only way to reach them is a composable function that reads the device's
 * first configured locale. It returns the Russian text for language code "ru" and the English text
 * for every other code. Callers get the same shared instances on every call, so the text is never
 * rebuilt during recomposition.
 */
package com.ixronex.oriko.ui.legal

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Being an object, this has exactly one instance. Its two private vals are initialised in
 * declaration order when the object is first accessed, which happens at the latest on the first
 * document() call. Because both properties are private, document() is the only way callers can
 * reach either text. Supporting another language means adding another private val and another
 * branch in document().
 */
object PrivacyPolicyContent {

    /**
     * Russian text. Each body is a raw string whose lines start at column zero and then pass
     * through trim(). trim() strips whitespace only from the two ends of the whole string, which
     * removes the newline right after the opening quotes and the one before the closing quotes.
     * For example, a body written as newline, "A", newline, newline, "B", newline becomes
     * "A\n\nB", and the blank line survives as a paragraph break. If the body lines were indented
     * to match the code, that indentation would stay inside every line except the first, because
     * trim() is not trimIndent(). Bullets are literal "•" characters with no list structure behind
     * them, and the section numbers are plain text in the titles that nothing checks for sequence.
     */
    private val ru = LegalDocument(
        title = "Политика конфиденциальности Орико",
        updated = "Дата последнего обновления: 17 августа 2026 года",
        intro = listOf(
            "Настоящая Политика конфиденциальности описывает порядок сбора, использования, хранения, передачи и защиты информации пользователей мобильного приложения и сервиса Орико (далее — «Орико», «Сервис»).",
            "Владельцем и оператором Сервиса является Петров Иван Николаевич.",
            "Используя Орико, пользователь подтверждает ознакомление с настоящей Политикой конфиденциальности."
        ),
        sections = listOf(
            LegalDocumentSection(
                title = "1.1. Данные учетной записи",
                body = """
При регистрации и использовании учетной записи могут обрабатываться:
• адрес электронной почты
• номер телефона
• уникальное имя пользователя (username)
• отображаемое имя
• пароль в защищенном хэшированном виде
• технические идентификаторы учетной записи
• дата создания и изменения учетной записи

Пароли пользователей не хранятся в открытом виде.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.2. Данные профиля",
                body = """
Пользователь может самостоятельно предоставить дополнительную информацию, включая:
• фотографию профиля (аватар)
• описание профиля (bio)
• изображение баннера публичного профиля
• дату рождения

Часть информации профиля может быть доступна другим пользователям Орико в зависимости от назначения соответствующего поля и настроек Сервиса. Аватар пользователя может использоваться одновременно в публичном профиле, личных и групповых чатах.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.3. Пользовательские публикации",
                body = """
При использовании публичной ленты Орико может хранить и обрабатывать контент, который пользователь самостоятельно публикует в Сервисе, включая текст публикаций, изображения, сведения, связанные с публикацией, дату и время публикации, технические идентификаторы публикации и автора.

Публикуемый пользователем контент может быть доступен другим пользователям Орико в соответствии с функциональностью Сервиса.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.4. Личные и групповые сообщения",
                body = """
Орико предоставляет возможность обмениваться личными и групповыми сообщениями.

Текстовые сообщения в поддерживаемых личных и групповых беседах защищаются сквозным шифрованием на устройствах пользователей. Сервер Орико получает и хранит зашифрованное содержимое таких сообщений и не получает приватные криптографические ключи пользователей.

Если необходимые для шифрования ключи временно недоступны или выполнить шифрование невозможно, текст сообщения не передается на сервер Орико. Такое сообщение может временно храниться локально на устройстве пользователя до повторной попытки отправки. Перед передачей на сервер выполняется новая попытка шифрования.

Медиафайлы и вложения в чатах обрабатываются отдельно и в настоящее время не защищены указанным механизмом сквозного шифрования.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.5. Медиафайлы и вложения в чатах",
                body = """
Пользователи могут отправлять через Орико изображения, файлы, голосовые сообщения, видеосообщения и видео-кружки.

Такие материалы могут загружаться и храниться на серверах Орико в виде файлов.

В настоящее время сквозное шифрование, применяемое к поддерживаемым текстовым сообщениям, не распространяется автоматически на медиафайлы и вложения.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.6. Групповые чаты",
                body = """
При создании и использовании групповых чатов Орико может обрабатывать название группы, описание группы, изображение группы, состав и роли участников, код или ссылку приглашения, сообщения и вложения группы, а также техническую информацию, необходимую для работы группового чата.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.7. Контакты устройства",
                body = """
С разрешения пользователя Орико может получить доступ к телефонным номерам, содержащимся в адресной книге устройства, чтобы помочь найти знакомых, уже использующих Орико.

При использовании этой функции номера телефонов считываются приложением на устройстве пользователя, приводятся к необходимому для сопоставления формату, временно передаются серверу Орико и используются для поиска зарегистрированных пользователей. Орико не сохраняет постоянную копию адресной книги пользователя.

Имена и названия контактов из адресной книги не передаются серверу Орико в рамках данного механизма.

Доступ к контактам осуществляется только после предоставления соответствующего разрешения операционной системой устройства. Пользователь может отказаться от предоставления доступа либо впоследствии отозвать разрешение в настройках устройства.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.8. Push-уведомления",
                body = """
Для доставки push-уведомлений Орико может обрабатывать технический токен устройства.

Для доставки уведомлений могут использоваться сторонние инфраструктурные сервисы, включая Apple Push Notification service (APNs), Firebase Cloud Messaging (FCM) и Expo Push Notification Service.

В зависимости от используемой платформы необходимые технические сведения передаются соответствующему поставщику push-инфраструктуры исключительно для обеспечения доставки уведомлений.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.9. Техническая информация",
                body = """
При взаимодействии с Сервисом серверы Орико могут автоматически получать техническую информацию, необходимую для обеспечения соединения, безопасности и стабильной работы Сервиса, например IP-адрес, дату и время обращения к серверу, сведения о запросах, технические идентификаторы, сведения для авторизации и поддержания пользовательской сессии, а также диагностическую информацию об ошибках сервера.
""".trim()
            ),

            LegalDocumentSection(
                title = "2. Данные, которые Орико не запрашивает",
                body = """
На момент последнего обновления настоящей Политики Орико:
• не запрашивает доступ к геолокации устройства
• не использует геолокацию пользователя для предоставления функций Сервиса
• не использует Firebase Analytics, Google Analytics или Яндекс AppMetrica
• не использует Sentry или Crashlytics для аналитики поведения пользователей
• не использует рекламные сети для персонализированной рекламы
• не продает персональные данные пользователей

Если состав используемых технологий или характер обработки данных изменится, настоящая Политика может быть обновлена.
""".trim()
            ),

            LegalDocumentSection(
                title = "3. Для чего используются данные",
                body = """
Орико обрабатывает информацию пользователей для:
• регистрации и ведения учетных записей
• идентификации и авторизации
• предоставления личных и публичных профилей
• работы публичной ленты
• публикации пользовательского контента
• работы личных и групповых чатов
• отправки и получения сообщений
• загрузки и получения файлов и медиаматериалов
• поиска знакомых пользователей с разрешения владельца устройства
• доставки push-уведомлений
• обеспечения безопасности Сервиса
• предотвращения злоупотреблений и несанкционированного доступа
• диагностики технических проблем
• поддержки пользователей
• выполнения требований законодательства, когда это применимо
""".trim()
            ),

            LegalDocumentSection(
                title = "4. Передача данных третьим лицам",
                body = """
Орико не продает персональные данные пользователей.

Отдельные сведения могут передаваться поставщикам технологической инфраструктуры исключительно в объеме, необходимом для предоставления соответствующих функций. К таким поставщикам могут относиться Apple, Google и Expo в рамках инфраструктуры доставки push-уведомлений.

Также информация может быть предоставлена компетентным государственным органам, если такая передача обязательна в соответствии с применимым законодательством и надлежащим образом оформленным законным требованием.
""".trim()
            ),

            LegalDocumentSection(
                title = "5. Публичность пользовательского контента",
                body = """
Орико сочетает функции общения и социальной платформы.

Информация, которую пользователь самостоятельно размещает в публичных разделах Орико, включая публичный профиль и публикации, предназначена для отображения другим пользователям Сервиса.

Пользователь самостоятельно определяет содержание публикуемых им материалов и не должен размещать сведения, которые он не желает делать доступными соответствующей аудитории.

Личные сообщения не являются публичными публикациями.
""".trim()
            ),

            LegalDocumentSection(
                title = "6. Безопасность и шифрование",
                body = """
Орико применяет технические и организационные меры для защиты пользовательской информации от несанкционированного доступа, изменения, раскрытия или уничтожения.

Пароли пользователей хранятся в виде криптографических хэшей.

Для поддерживаемых текстовых сообщений применяется сквозное шифрование. Шифрование выполняется на устройстве пользователя до передачи сообщения серверу Орико. Приватные криптографические ключи остаются на устройствах пользователей.

Если выполнить шифрование текстового сообщения невозможно, такое сообщение не передается серверу и может оставаться локально на устройстве пользователя до повторной попытки отправки.

Сквозное шифрование текстовых сообщений не означает, что все данные Орико защищены аналогичным способом. В частности, изображения, файлы, голосовые сообщения и видеосообщения в чатах в настоящее время могут храниться на сервере без сквозного шифрования.

Ни один способ хранения или передачи информации через Интернет не может гарантировать абсолютную безопасность.
""".trim()
            ),

            LegalDocumentSection(
                title = "7. Хранение данных",
                body = """
Информация учетной записи и пользовательский контент могут храниться в течение срока существования учетной записи пользователя либо до момента, когда необходимость в их хранении прекращается.

Отдельные технические записи могут храниться ограниченное время для обеспечения безопасности, диагностики неисправностей и предотвращения злоупотреблений.

После удаления учетной записи связанные с ней персональные данные и пользовательский контент подлежат удалению, за исключением сведений, которые Орико обязан сохранить в соответствии с применимым законодательством либо которые необходимы на ограниченный срок для обеспечения безопасности, предотвращения мошенничества, разрешения споров или исполнения законных обязательств.

Резервные копии, если они используются, могут сохраняться ограниченный период до их плановой перезаписи или удаления.
""".trim()
            ),

            LegalDocumentSection(
                title = "8. Удаление учетной записи и данных",
                body = """
Пользователь вправе запросить удаление своей учетной записи Орико и связанных с ней персональных данных.

Функция самостоятельного удаления учетной записи может предоставляться непосредственно в настройках приложения Орико.

Также пользователь может обратиться по адресу privacy@oriko.example с запросом на удаление учетной записи или персональных данных.

Для защиты учетной записи Орико может запросить разумное подтверждение того, что запрос поступил от ее владельца.

При удалении учетной записи удаляются связанные с ней персональные данные и пользовательский контент, включая публикации и иные материалы, за исключением информации, сохранение которой необходимо в соответствии с применимым законодательством или допустимо по иным законным основаниям.
""".trim()
            ),

            LegalDocumentSection(
                title = "9. Разрешения устройства",
                body = """
Для работы отдельных функций Орико может запрашивать системные разрешения устройства, например:
• доступ к контактам — для поиска знакомых пользователей
• доступ к фотографиям или файлам — для выбора и отправки пользовательского контента
• доступ к камере — при использовании функций создания фото или видео
• доступ к микрофону — при записи голосовых или видеосообщений
• разрешение на отправку уведомлений

Запрос разрешения не означает постоянный доступ ко всем данным соответствующей категории. Пользователь может управлять разрешениями Орико через настройки операционной системы своего устройства.
""".trim()
            ),

            LegalDocumentSection(
                title = "10. Дети",
                body = """
Орико не предназначен для самостоятельного использования лицами, которые в соответствии с законодательством страны их проживания не достигли возраста, позволяющего самостоятельно давать действительное согласие на обработку персональных данных.

Если Орико станет известно, что персональные данные ребенка были получены без необходимого согласия его законного представителя, Орико вправе принять меры для удаления соответствующей информации и учетной записи в соответствии с применимым законодательством.
""".trim()
            ),

            LegalDocumentSection(
                title = "11. Международная обработка данных",
                body = """
В зависимости от используемой технической инфраструктуры отдельные данные могут обрабатываться поставщиками услуг в странах, отличных от страны проживания пользователя.

В таких случаях Орико принимает разумные меры для использования сервисов, обеспечивающих соответствующий уровень защиты данных, с учетом требований применимого законодательства.
""".trim()
            ),

            LegalDocumentSection(
                title = "12. Права пользователя",
                body = """
В зависимости от применимого законодательства пользователь может иметь право:
• получить информацию об обработке своих персональных данных
• запросить доступ к своим данным
• потребовать исправления неточных данных
• отозвать ранее предоставленное согласие, когда обработка основана на согласии
• ограничить отдельные способы обработки
• запросить удаление своих данных
• удалить учетную запись
• обратиться с вопросом или жалобой относительно обработки персональных данных

Для реализации соответствующих прав пользователь может обратиться по адресу privacy@oriko.example.
""".trim()
            ),

            LegalDocumentSection(
                title = "13. Изменения Политики",
                body = """
Функциональность Орико может изменяться и развиваться. В связи с этим настоящая Политика конфиденциальности может периодически обновляться.

Актуальная версия Политики публикуется на официальном сайте Орико. При существенном изменении способов обработки пользовательских данных Орико может дополнительно уведомить пользователей доступными средствами.
""".trim()
            ),

            LegalDocumentSection(
                title = "14. Контактная информация",
                body = """
Сервис: Орико
Владелец: Петров Иван Николаевич
Email: privacy@oriko.example
Сайт: https://oriko.example/ru

Актуальная версия настоящей Политики конфиденциальности размещается на официальном сайте Орико.
""".trim()
            )
        )
    )

    /**
     * English counterpart. Like the Russian value, it holds three intro paragraphs and the same 22
     * sections in the same order, matching item for item, but nothing ties the two values
     * together. A change to one language's sections, title numbering or contact block has to be
     * copied by hand into the other, or readers in different locales will see different policies.
     * The same raw-string-plus-trim() layout applies, so body lines must stay at column zero. This
     * value is also returned for every language that has no branch of its own in document().
     */
    private val en = LegalDocument(
        title = "Oriko Privacy Policy",
        updated = "Last updated: August 17, 2026",
        intro = listOf(
            "This Privacy Policy describes how information relating to users of the Oriko mobile application and service (“Oriko”, the “Service”) is collected, used, stored, transferred, and protected.",
            "The owner and operator of the Service is Ivan Nikolaevich Petrov.",
            "By using Oriko, the user acknowledges that they have read this Privacy Policy."
        ),
        sections = listOf(
            LegalDocumentSection(
                title = "1.1. Account data",
                body = """
When registering and using an account, Oriko may process:
• email address
• phone number
• unique username
• display name
• password in protected hashed form
• technical account identifiers
• account creation and modification dates

User passwords are not stored in plaintext.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.2. Profile data",
                body = """
Users may voluntarily provide additional information, including:
• a profile photo (avatar)
• profile description (bio)
• public profile banner image
• date of birth

Some profile information may be visible to other Oriko users depending on the purpose of the relevant field and Service functionality. A user's avatar may be used in the public profile and in personal and group chats.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.3. User publications",
                body = """
When using the public feed, Oriko may store and process content published by the user, including post text, images, information associated with the publication, publication date and time, and technical identifiers of the publication and author.

Content published by a user may be available to other Oriko users in accordance with the Service functionality.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.4. Personal and group messages",
                body = """
Oriko allows users to exchange personal and group messages.

Text messages in supported personal and group conversations are protected by end-to-end encryption on users' devices. The Oriko server receives and stores the encrypted content of such messages and does not receive users' private cryptographic keys.

If the keys required for encryption are temporarily unavailable or encryption cannot be performed, the message text is not transmitted to the Oriko server. Such a message may be temporarily stored locally on the user's device until the user retries sending it. A new encryption attempt is performed before transmission to the server.

Media files and attachments in chats are processed separately and are not currently protected by the end-to-end encryption mechanism described above.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.5. Media files and chat attachments",
                body = """
Users may send images, files, voice messages, video messages, and video notes through Oriko.

Such materials may be uploaded to and stored on Oriko servers as files.

The end-to-end encryption applied to supported text messages does not currently automatically apply to media files and attachments.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.6. Group chats",
                body = """
When creating and using group chats, Oriko may process the group name, description, image, membership and roles, invitation code or link, group messages and attachments, and technical information required for group chat functionality.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.7. Device contacts",
                body = """
With the user's permission, Oriko may access phone numbers stored in the device address book to help find contacts who already use Oriko.

For this function, phone numbers are read on the user's device, normalized into a format suitable for matching, temporarily transmitted to the Oriko server, and used to search for registered users. Oriko does not retain a permanent copy of the user's address book.

Contact names and labels from the address book are not transmitted to the Oriko server as part of this process.

Access to contacts is provided only after the relevant operating-system permission is granted. The user may decline or later revoke this permission in device settings.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.8. Push notifications",
                body = """
To deliver push notifications, Oriko may process a technical device token.

Third-party infrastructure services may be used to deliver notifications, including Apple Push Notification service (APNs), Firebase Cloud Messaging (FCM), and Expo Push Notification Service.

Depending on the platform, technical information required for notification delivery may be transmitted to the relevant provider solely for that purpose.
""".trim()
            ),

            LegalDocumentSection(
                title = "1.9. Technical information",
                body = """
When interacting with the Service, Oriko servers may automatically receive technical information required for connectivity, security, and stable operation, such as IP address, request date and time, request information, technical identifiers, information required for authorization and session maintenance, and server error diagnostics.
""".trim()
            ),

            LegalDocumentSection(
                title = "2. Data Oriko does not request",
                body = """
As of the last update of this Policy, Oriko:
• does not request access to device geolocation
• does not use user geolocation to provide Service functionality
• does not use Firebase Analytics, Google Analytics, or Yandex AppMetrica
• does not use Sentry or Crashlytics for behavioral analytics
• does not use advertising networks for personalized advertising
• does not sell users' personal data

If the technologies used or the nature of data processing changes, this Policy may be updated.
""".trim()
            ),

            LegalDocumentSection(
                title = "3. Purposes of processing",
                body = """
Oriko processes user information to:
• register and maintain accounts
• identify and authenticate users
• provide personal and public profiles
• operate the public feed
• publish user content
• operate personal and group chats
• send and receive messages
• upload and retrieve files and media
• find known users with device-owner permission
• deliver push notifications
• maintain Service security
• prevent abuse and unauthorized access
• diagnose technical issues
• provide user support
• comply with applicable legal requirements
""".trim()
            ),

            LegalDocumentSection(
                title = "4. Sharing with third parties",
                body = """
Oriko does not sell users' personal data.

Certain information may be shared with technology infrastructure providers only to the extent necessary to provide relevant functions. Such providers may include Apple, Google, and Expo in connection with push-notification infrastructure.

Information may also be disclosed to competent public authorities where required by applicable law and a valid legal request.
""".trim()
            ),

            LegalDocumentSection(
                title = "5. Public user content",
                body = """
Oriko combines communication and social-platform functionality.

Information that a user chooses to publish in public areas of Oriko, including a public profile and posts, is intended to be displayed to other users of the Service.

Users are responsible for the content they publish and should not post information they do not wish to make available to the relevant audience.

Private messages are not public posts.
""".trim()
            ),

            LegalDocumentSection(
                title = "6. Security and encryption",
                body = """
Oriko applies technical and organizational measures designed to protect user information against unauthorized access, alteration, disclosure, or destruction.

User passwords are stored as cryptographic hashes.

End-to-end encryption is used for supported text messages. Encryption is performed on the user's device before the message is transmitted to the Oriko server. Private cryptographic keys remain on users' devices.

If a text message cannot be encrypted, it is not transmitted to the server and may remain locally on the user's device until the user retries sending it.

End-to-end encryption of text messages does not mean that all Oriko data is protected in the same manner. In particular, images, files, voice messages, and video messages in chats may currently be stored on the server without end-to-end encryption.

No method of storage or transmission over the Internet can guarantee absolute security.
""".trim()
            ),

            LegalDocumentSection(
                title = "7. Data retention",
                body = """
Account information and user content may be retained for the lifetime of the user's account or until there is no longer a need to retain them.

Certain technical records may be retained for a limited period for security, troubleshooting, and abuse prevention.

After account deletion, associated personal data and user content are subject to deletion except where Oriko is required to retain information under applicable law or where limited retention is necessary for security, fraud prevention, dispute resolution, or legal obligations.

Backups, if used, may remain for a limited period until scheduled overwrite or deletion.
""".trim()
            ),

            LegalDocumentSection(
                title = "8. Account and data deletion",
                body = """
A user may request deletion of their Oriko account and associated personal data.

A deletion request may be initiated through the account settings in the Oriko application and processed by Oriko after confirmation.

A user may also contact privacy@oriko.example to request deletion of an account or personal data.

To protect the account, Oriko may request reasonable verification that the request was submitted by the account owner.

When an account is deleted, associated personal data and user content, including publications and other materials, are deleted except where retention is required by applicable law or otherwise permitted on a lawful basis.
""".trim()
            ),

            LegalDocumentSection(
                title = "9. Device permissions",
                body = """
For certain functions, Oriko may request system permissions such as:
• access to contacts for finding known users
• photos or files for selecting and sending user content
• camera access for photo or video functions
• microphone access for recording voice or video messages
• permission to send notifications

Granting a permission does not mean permanent access to all data in that category. Users can manage Oriko permissions in their device operating-system settings.
""".trim()
            ),

            LegalDocumentSection(
                title = "10. Children",
                body = """
Oriko is not intended for independent use by persons who, under the laws of their country of residence, have not reached the age at which they may independently provide valid consent to the processing of personal data.

If Oriko becomes aware that a child's personal data was obtained without required consent from a legal representative, Oriko may take steps to delete the relevant information and account in accordance with applicable law.
""".trim()
            ),

            LegalDocumentSection(
                title = "11. International data processing",
                body = """
Depending on the technical infrastructure used, certain data may be processed by service providers in countries other than the user's country of residence.

In such cases, Oriko takes reasonable measures to use services that provide an appropriate level of data protection, taking applicable legal requirements into account.
""".trim()
            ),

            LegalDocumentSection(
                title = "12. User rights",
                body = """
Depending on applicable law, users may have the right to:
• obtain information about processing of their personal data
• request access
• request correction of inaccurate data
• withdraw consent where processing is based on consent
• restrict certain processing
• request deletion
• delete their account
• submit a question or complaint regarding personal-data processing

To exercise relevant rights, users may contact privacy@oriko.example.
""".trim()
            ),

            LegalDocumentSection(
                title = "13. Changes to this Policy",
                body = """
Oriko functionality may change and develop. This Privacy Policy may therefore be updated periodically.

The current version is published on the official Oriko website. If the ways in which user data is processed change materially, Oriko may additionally notify users through available means.
""".trim()
            ),

            LegalDocumentSection(
                title = "14. Contact information",
                body = """
Service: Oriko
Owner: Ivan Nikolaevich Petrov
Email: privacy@oriko.example
Website: https://oriko.example/en

The current version of this Privacy Policy is published on the official Oriko website.
""".trim()
            )
        )
    )

    @Composable
    fun document(): LegalDocument {
        // Configuration.locales is a LocaleList ordered by the user's preference and exists from
        // API level 24. The [0] index goes through LocaleList.get via Kotlin's operator convention
        // for Java get methods. Only the first, primary locale is consulted, so a user whose list
        // is en-US followed by ru-RU gets English even though Russian is present further down.
        // Locale.language returns the lowercase ISO 639 code without the region, so ru-RU, ru-BY
        // and ru-KZ all yield "ru".
        val language = LocalConfiguration.current.locales[0].language
        // The match is exact and case-sensitive against "ru" only. Related codes such as "uk",
        // "be" or "kk" take the else branch and get English, as does any language with no text
        // here at all. For example, the locale de-DE gives language "de", which is not equal to
        // "ru", so en is returned. A third language would need its own comparison here, for
        // instance by turning this into a when expression over the language code.
        return if (language == "ru") ru else en
    }
}
