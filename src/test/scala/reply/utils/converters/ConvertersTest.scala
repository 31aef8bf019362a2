/*
 * Runs the three converters end to end through files in a temporary directory, checking each
 * result by reloading or parsing what the converter wrote. Each test writes its input text with
 * the helpers, calls a converter's main with input and output paths, and then inspects the output.
 * The JSON-to-OWL tests reload the ontology and compare classes, individuals and axioms built with
 * the shared data factory. The OWL-to-JSON tests parse the result with Play JSON and check nodes,
 * relations, ids and names. The last test checks which arguments and inputs make each converter
 * throw.
 */
package reply.utils.converters

import java.io.{ByteArrayOutputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Collections

import org.junit.Assert._
import org.junit.Test
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.search.EntitySearcher
import play.api.libs.json._

import scala.collection.JavaConversions._

class ConvertersTest {

  /**
   * JUnit 4 builds a new instance for each test method, so each test gets its own directory and
   * its file names cannot clash with another test's.
   */
  private val dir = Files.createTempDirectory("converters-test").toFile
  private val df = owlDataFactory

  /**
   * Files.write creates the file or truncates an existing one. It returns the path as a string so
   * it can go straight into a main's argument array.
   */
  private def write(name: String, text: String): String = {
    val file = new File(dir, name)
    Files.write(file.toPath, text.getBytes(UTF_8))
    file.getPath
  }

  /**
   * Builds a path without creating a file. It is used for outputs the converter must create and
   * for an input that is never written.
   */
  private def path(name: String) = new File(dir, name).getPath

  // A manager of its own, since the shared one already holds the ontology that was saved.
  private def loadOwl(file: String) =
    OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new File(file))

  private def literals(ontology: OWLOntology, c: OWLClass, property: OWLAnnotationProperty) =
    // Each annotation value is cast to a literal, so an IRI-valued annotation would throw here.
    // The Java collection becomes a Scala Set so it can be compared with Set(...) literals.
    EntitySearcher.getAnnotations(c, ontology, property).map(_.getValue.asInstanceOf[OWLLiteral]).toSet

  private def readText(file: String) = new String(Files.readAllBytes(new File(file).toPath), UTF_8)

  private val owlHeader =
    """Prefix(:=<http://ex.org/r#>)
      |Prefix(rdfs:=<http://www.w3.org/2000/01/rdf-schema#>)
      |Prefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)
      |Prefix(ontolis:=<http://ontology.example/ontolis#>)
      |""".stripMargin

  @Test
  def dataScienceTreeBecomesLabelledClassHierarchy(): Unit = {
    // The root has no url, Machine learning has a relative one, Deep learning an absolute one and
    // Stats an empty one; the seeAlso checks below cover each case.
    val tree = write("tree.json",
      """{"name": "Data science", "children": [
        |  {"name": "Machine learning", "url": "concept/ml", "children": [
        |    {"name": "Deep learning", "url": "http://en.wikipedia.org/wiki/Deep_learning"}]},
        |  {"name": "Stats", "url": ""}]}""".stripMargin)
    DataScienceOntology2OWL.main(Array(tree, path("dso-tree.owl")))

    val ontology = loadOwl(path("dso-tree.owl"))
    // Spaces in node names become underscores, for example Machine learning becomes
    // Machine_learning, under a base ending in the output file name.
    def cls(name: String) = df.getOWLClass(IRI.create("http://ontology.example/dso-tree.owl#" + name))
    val (root, ml, dl, stats) = (cls("Data_science"), cls("Machine_learning"), cls("Deep_learning"), cls("Stats"))

    assertEquals(Set(root, ml, dl, stats), ontology.getClassesInSignature().toSet)
    for ((sub, sup) <- Seq(ml -> root, dl -> ml, stats -> root))
      assertTrue(s"$sub under $sup", ontology.containsAxiom(df.getOWLSubClassOfAxiom(sub, sup)))
    assertEquals(Set(("Machine learning", "en")), literals(ontology, ml, df.getRDFSLabel).map(l => (l.getLiteral, l.getLang)))
    def seeAlso(c: OWLClass) = literals(ontology, c, df.getRDFSSeeAlso).map(_.getLiteral)
    // A relative url is expected to be prefixed with the site root, an absolute url kept as is,
    // and an empty url to give no seeAlso at all.
    assertEquals(Set("http://datascienceontology.com/concept/ml"), seeAlso(ml))
    assertEquals(Set("http://en.wikipedia.org/wiki/Deep_learning"), seeAlso(dl))
    assertEquals(Set(), seeAlso(stats))
  }

  @Test
  def ontGraphBecomesClassesIndividualsAndWeightedAxioms(): Unit = {
    def node(id: Int, name: String, x: Double) =
      s"""{"id": "$id", "namespace": "http://ex.org/g", "name": "$name", "position_x": $x, "position_y": 7}"""
    def relation(namespace: String, name: String, src: Int, dst: Int, attributes: String) =
      s"""{"id": "9", "namespace": "$namespace", "name": "$name", "source_node_id": "$src", "destination_node_id": "$dst", "attributes": $attributes}"""
    // Rex is linked to Hunting dog by is_instance_of, so it should become an individual, not a
    // class. The likes relation in the graph's own namespace should become an existential
    // restriction.
    val graph = write("graph.json",
      s"""{"nodes": [${node(1, "Animal", 1.5)}, ${node(2, "Hunting dog", 3)}, ${node(3, "Rex", 5)}, ${node(4, "Bone", 0)}],
         | "relations": [
         |  ${relation("http://www.w3.org/2000/01/rdf-schema", "subClassOf", 2, 1, """{"Weight": "0.5"}""")},
         |  ${relation("http://ontology.example/reply/converter", "is_instance_of", 3, 2, "{}")},
         |  ${relation("http://ex.org/g", "likes", 2, 4, """{"Weight": "2"}""")}]}""".stripMargin)
    ONT2OWL.main(Array(graph, path("ont-graph.owl")))

    val ontology = loadOwl(path("ont-graph.owl"))
    def iri(name: String) = IRI.create("http://ex.org/g#" + name)
    val Seq(animal, dog, bone) = Seq("Animal", "Hunting_dog", "Bone").map(n => df.getOWLClass(iri(n)))
    val rex = df.getOWLNamedIndividual(iri("Rex"))
    // containsAxiom also compares annotations, so a weighted axiom must carry exactly this one
    // weight annotation. The string weights 0.5 and 2 are expected as double literals.
    def weight(w: Double) = Collections.singleton(df.getOWLAnnotation(weightAnnotation, df.getOWLLiteral(w)))

    assertEquals(Set(animal, dog, bone), ontology.getClassesInSignature().toSet)
    assertEquals(Set(rex), ontology.getIndividualsInSignature().toSet)
    // position_y was the JSON integer 7, yet the expected literal is the double 7.0.
    val expected = Seq(
      df.getOWLAnnotationAssertionAxiom(positionXAnnotation, animal.getIRI, df.getOWLLiteral(1.5)),
      df.getOWLAnnotationAssertionAxiom(positionYAnnotation, rex.getIRI, df.getOWLLiteral(7.0)),
      df.getOWLClassAssertionAxiom(dog, rex),
      df.getOWLSubClassOfAxiom(dog, animal, weight(0.5)),
      df.getOWLSubClassOfAxiom(dog, df.getOWLObjectSomeValuesFrom(df.getOWLObjectProperty(iri("likes")), bone), weight(2)))
    for (axiom <- expected) assertTrue(axiom.toString, ontology.containsAxiom(axiom))
  }

  @Test
  def owlBecomesOntJsonInNamedFile(): Unit = {
    // B has a Russian label and C an English one. The expected node names use Beta for B but keep
    // C. The nested ObjectIntersectionOf filler is expected to give no relation.
    val owl = write("rich.ofn", owlHeader +
      """Ontology(<http://ex.org/named>
        |Declaration(Class(:A)) Declaration(Class(:B)) Declaration(Class(:C)) Declaration(Class(:D)) Declaration(Class(:E))
        |Declaration(ObjectProperty(:p)) Declaration(DataProperty(:size)) Declaration(NamedIndividual(:i))
        |SubClassOf(Annotation(ontolis:weight "0.5"^^xsd:double) :B :A)
        |SubClassOf(:A ObjectSomeValuesFrom(:p :B))
        |SubClassOf(:A ObjectSomeValuesFrom(:p ObjectIntersectionOf(:B :C)))
        |ClassAssertion(:A :i)
        |EquivalentClasses(:C :D :E)
        |AnnotationAssertion(<http://ontology.example/reply/converter#has_synonym> :A "Alpha")
        |DataPropertyDomain(:size :B)
        |AnnotationAssertion(rdfs:label :B "Beta"@ru)
        |AnnotationAssertion(rdfs:label :C "Gamma"@en)
        |AnnotationAssertion(ontolis:position_x :A "2.5"^^xsd:double)
        |)""".stripMargin)
    // The output file is pre-filled with 20000 bytes so the check below fails if the converter
    // overwrites it without truncating.
    val out = write("rich.json", "x" * 20000)
    OWL2ONT.main(Array(owl, out))

    val text = readText(out)
    assertTrue("old bytes left at the end", text.trim.endsWith("}"))
    val json = Json.parse(text)
    val nodes = (json \ "nodes").as[Seq[JsValue]]
    val nodeNames = nodes.map(n => (n \ "id").as[String] -> (n \ "name").as[String]).toMap
    // Comparing a set of names hides duplicates; each name is still matched to its node by id
    // through this map.
    assertEquals(Set("A", "Beta", "C", "D", "E", "i", "Alpha", "size"), nodeNames.values.toSet)
    assertEquals(Set("http://ex.org/r"), nodes.map(n => (n \ "namespace").as[String]).toSet)
    val a = nodes.find(n => (n \ "name").as[String] == "A").get
    // position_x comes from the annotation (2.5); position_y has no annotation and is expected as
    // 0.0.
    assertEquals((2.5, 0.0), ((a \ "position_x").as[Double], (a \ "position_y").as[Double]))

    val relations = (json \ "relations").as[Seq[JsValue]]
    def fullName(r: JsValue) = (r \ "namespace").as[String] + "#" + (r \ "name").as[String]
    val converter = "http://ontology.example/reply/converter#"
    // EquivalentClasses of three classes is expected to give one relation per pair: C-D, C-E and
    // D-E. Unweighted relations carry the string "0.0".
    assertEquals(Set(
      ("http://www.w3.org/2000/01/rdf-schema#subClassOf", "Beta", "A", "0.5"),
      (converter + "is_instance_of", "i", "A", "0.0"),
      ("http://ex.org/r#p", "A", "Beta", "0.0"),
      (converter + "equivalent_to", "C", "D", "0.0"),
      (converter + "equivalent_to", "C", "E", "0.0"),
      (converter + "equivalent_to", "D", "E", "0.0"),
      (converter + "has_synonym", "A", "Alpha", "0.0"),
      (converter + "a_part_of", "size", "Beta", "0.0")),
      relations.map(r => (fullName(r), nodeNames((r \ "source_node_id").as[String]),
        nodeNames((r \ "destination_node_id").as[String]), (r \ "attributes" \ "Weight").as[String])).toSet)
    // The count is checked separately because the set comparison above would hide a duplicated
    // relation.
    assertEquals(8, relations.size)

    // Node and relation ids share one numeric sequence. last_id must be the largest id written
    // back as a string.
    val ids = (nodes ++ relations).map(n => (n \ "id").as[String].toInt)
    assertEquals(ids.size, ids.toSet.size)
    assertEquals(ids.max.toString, (json \ "last_id").as[String])
    // The comparison is between sequences, so relationNames must list the distinct names in the
    // order the relations first use them.
    assertEquals(relations.map(fullName).distinct, (json \ "relationNames").as[Seq[String]])
    assertEquals("http://ex.org/r#", (json \ "namespaces" \ "default").as[String])
  }

  @Test
  def owlWithoutDestinationPrintsTempFilePath(): Unit = {
    val owl = write("temp.ofn", owlHeader + "Ontology(<http://ex.org/temp> SubClassOf(:Y :X))")
    val stdout = new ByteArrayOutputStream()
    // Console.withOut captures only Scala Console output, which is where main must print the path.
    Console.withOut(stdout)(OWL2ONT.main(Array(owl)))

    // The captured text is used verbatim as a file path, so main must print the path with no
    // newline or other text.
    val printed = stdout.toString("UTF-8")
    assertTrue(printed, new File(printed).isFile)
    val relation = (Json.parse(readText(printed)) \ "relations")(0)
    assertEquals("subClassOf", (relation \ "name").as[String])
  }

  @Test
  def refusals(): Unit = {
    // one.json is never written, yet an AssertionError rather than a file error is expected for a
    // single argument.
    assertThrows(classOf[AssertionError], () => DataScienceOntology2OWL.main(Array(path("one.json"))))
    assertThrows(classOf[AssertionError], () => ONT2OWL.main(Array(path("one.json"))))
    assertThrows(classOf[AssertionError], () => OWL2ONT.main(Array()))
    // The child has a url but no name, so Play's as[String] on the missing field raises
    // JsResultException.
    val nameless = write("nameless.json", """{"name": "root", "children": [{"url": "x"}]}""")
    assertThrows(classOf[JsResultException], () => DataScienceOntology2OWL.main(Array(nameless, path("nameless.owl"))))
  }
}
