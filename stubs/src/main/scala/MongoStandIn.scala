// Stand-in for a MongoDB server, for running the library where no MongoDB can be had.
// mongo-java-server's memory backend does the storing and querying; this adds the SCRAM-SHA-1
// authentication (RFC 5802, with MongoDB's password digest) that the library's client performs,
// for the host, port, username and password of the project's own system.conf.

import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.{PBEKeySpec, SecretKeySpec}
import javax.crypto.SecretKeyFactory

import com.typesafe.config.ConfigFactory
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.{BinData, Document}
import io.netty.channel.Channel

import scala.collection.concurrent.TrieMap

class ScramMemoryBackend(username: String, password: String) extends MemoryBackend {

  private val iterations = 10000
  private val random = new SecureRandom()
  // Per connection: the client-first-message-bare and the server-first-message sent, or null
  // once the server's signature was sent.
  private val conversations = TrieMap.empty[Channel, (String, String)]

  override def handleCommand(channel: Channel, database: String, command: String, query: Document): Document =
    command match {
      case "saslStart" => saslStart(channel, payload(query))
      case "saslContinue" => saslContinue(channel, payload(query))
      case _ => super.handleCommand(channel, database, command, query)
    }

  override def handleClose(channel: Channel): Unit = {
    conversations.remove(channel)
    super.handleClose(channel)
  }

  /**
   * Ignores the mechanism named in saslStart and the database the command arrives on, so any
   * mechanism name and any authentication database are accepted here; MongoDB itself rejects
   * mechanisms it has not enabled and looks users up in the authentication database given.
   */
  private def saslStart(channel: Channel, clientFirst: String): Document = {
    val bare = clientFirst.substring(clientFirst.indexOf(",", clientFirst.indexOf(",") + 1) + 1)
    val nonce = attribute(bare, "r") + base64(bytes(18))
    val serverFirst = s"r=$nonce,s=${base64(salt)},i=$iterations"
    conversations.put(channel, (bare, serverFirst))
    reply(done = false, serverFirst)
  }

  private def saslContinue(channel: Channel, clientFinal: String): Document =
    conversations.remove(channel) match {
      case Some(null) => reply(done = true, "")
      case Some((bare, serverFirst)) =>
        val withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="))
        val authMessage = s"$bare,$serverFirst,$withoutProof"
        val user = attribute(bare, "n").replace("=2C", ",").replace("=3D", "=")
        val storedKey = sha1(hmac(salted, "Client Key"))
        val signature = hmac(storedKey, authMessage)
        val clientKey = Base64.getDecoder.decode(attribute(clientFinal, "p")).zip(signature).map { case (a, b) => (a ^ b).toByte }
        val nonceKept = attribute(withoutProof, "r") == attribute(serverFirst, "r")
        if (user != username || !nonceKept || !MessageDigest.isEqual(sha1(clientKey), storedKey))
          error(18, "AuthenticationFailed", "Authentication failed.")
        else {
          conversations.put(channel, null)
          reply(done = false, "v=" + base64(hmac(hmac(salted, "Server Key"), authMessage)))
        }
      case None => error(17, "ProtocolError", "No SASL session state found")
    }

  // One salt and salted password for the single user, as a server keeps them with its credentials.
  private lazy val salt = bytes(16)

  private lazy val salted: Array[Byte] = {
    val digest = MessageDigest.getInstance("MD5").digest(s"$username:mongo:$password".getBytes("UTF-8")).map("%02x".format(_)).mkString
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(digest.toCharArray, salt, iterations, 160)).getEncoded
  }

  private def payload(query: Document): String = query.get("payload") match {
    case data: BinData => new String(data.getData, "UTF-8")
    case data: Array[Byte] => new String(data, "UTF-8")
  }

  private def reply(done: Boolean, payload: String): Document = {
    val response = new Document("conversationId", Int.box(1))
    response.put("done", Boolean.box(done))
    response.put("payload", new BinData(payload.getBytes("UTF-8")))
    response.put("ok", Double.box(1.0))
    response
  }

  private def error(code: Int, codeName: String, message: String): Document = {
    val response = new Document("ok", Double.box(0.0))
    response.put("errmsg", message)
    response.put("code", Int.box(code))
    response.put("codeName", codeName)
    response
  }

  private def attribute(message: String, name: String): String =
    message.split(",").find(_.startsWith(s"$name=")).map(_.substring(name.length + 1)).getOrElse("")

  private def bytes(count: Int): Array[Byte] = { val b = new Array[Byte](count); random.nextBytes(b); b }

  private def base64(data: Array[Byte]): String = Base64.getEncoder.encodeToString(data)

  private def sha1(data: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-1").digest(data)

  private def hmac(key: Array[Byte], message: String): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(key, "HmacSHA1"))
    mac.doFinal(message.getBytes("UTF-8"))
  }
}

object MongoStandIn extends App {
  val mongo = ConfigFactory.parseResources("system.conf").getConfig("system.db.mongo")
  val server = new MongoServer(new ScramMemoryBackend(mongo.getString("username"), mongo.getString("password")))
  server.bind(mongo.getString("host"), mongo.getInt("port"))
  println(s"MongoDB stand-in listening on ${mongo.getString("host")}:${mongo.getInt("port")}")
  sys.addShutdownHook(server.shutdownNow())
}
