// Stand-in for the work of the IFC → GLB converter server (C2, shared notes Part 2.4), which
// can't be had here: reads an IFC file with web-ifc and writes a glTF 2.0 binary with one node
// and mesh per product. The node is named by the product's GlobalId; its extras carry ifcGuid
// and ifcType, which the app's GLB loader reads for element ids and types; the mesh is named by
// the product's Name. Positions and normals are placed by web-ifc (Y up).
// Usage: node convert.js input.ifc output.glb (an error goes to stderr with exit code 1).
'use strict';
const fs = require('fs');
const { IfcAPI } = require('web-ifc');

async function convert(input, output) {
  const api = new IfcAPI();
  await api.Init();
  const model = api.OpenModel(new Uint8Array(fs.readFileSync(input)));
  if (model < 0) throw new Error('Не удалось прочитать IFC');
  const gltf = {
    asset: { version: '2.0', generator: 'web-ifc stand-in converter' }, scene: 0, scenes: [{ nodes: [] }],
    nodes: [], meshes: [], materials: [], accessors: [], bufferViews: [],
  };
  const chunks = [];
  let length = 0;
  const accessor = (array, target, type, extra) => {
    const bytes = Buffer.from(array.buffer, array.byteOffset, array.byteLength);
    gltf.bufferViews.push({ buffer: 0, byteOffset: length, byteLength: bytes.length, target });
    chunks.push(bytes);
    length += bytes.length;
    const count = type === 'SCALAR' ? array.length : array.length / 3;
    gltf.accessors.push({ bufferView: gltf.bufferViews.length - 1, componentType: target === 34963 ? 5125 : 5126,
      count, type, ...extra });
    return gltf.accessors.length - 1;
  };
  api.StreamAllMeshes(model, (mesh) => {
    const positions = [], normals = [], indices = [];
    const min = [Infinity, Infinity, Infinity], max = [-Infinity, -Infinity, -Infinity];
    let color = null;
    for (let g = 0; g < mesh.geometries.size(); g++) {
      const placed = mesh.geometries.get(g);
      const geometry = api.GetGeometry(model, placed.geometryExpressID);
      const v = api.GetVertexArray(geometry.GetVertexData(), geometry.GetVertexDataSize());
      const ix = api.GetIndexArray(geometry.GetIndexData(), geometry.GetIndexDataSize());
      const m = placed.flatTransformation; // column-major 4x4
      const first = positions.length / 3;
      for (let i = 0; i < v.length; i += 6) {
        for (let k = 0; k < 3; k++) {
          const x = Math.fround(m[k] * v[i] + m[4 + k] * v[i + 1] + m[8 + k] * v[i + 2] + m[12 + k]);
          positions.push(x);
          min[k] = Math.min(min[k], x);
          max[k] = Math.max(max[k], x);
          normals.push(m[k] * v[i + 3] + m[4 + k] * v[i + 4] + m[8 + k] * v[i + 5]);
        }
      }
      for (const i of ix) indices.push(first + i);
      color = color || placed.color;
      geometry.delete();
    }
    if (indices.length === 0) return;
    const line = api.GetLine(model, mesh.expressID);
    const guid = line.GlobalId ? line.GlobalId.value : String(mesh.expressID);
    const type = api.GetNameFromTypeCode(line.type);
    gltf.materials.push({ pbrMetallicRoughness: { baseColorFactor: [color.x, color.y, color.z, color.w] } });
    gltf.meshes.push({ name: line.Name && line.Name.value ? line.Name.value : type, primitives: [{
      attributes: { POSITION: accessor(new Float32Array(positions), 34962, 'VEC3', { min, max }),
        NORMAL: accessor(new Float32Array(normals), 34962, 'VEC3') },
      indices: accessor(new Uint32Array(indices), 34963, 'SCALAR'), material: gltf.materials.length - 1, mode: 4 }] });
    gltf.nodes.push({ name: guid, mesh: gltf.meshes.length - 1, extras: { ifcGuid: guid, ifcType: type } });
    gltf.scenes[0].nodes.push(gltf.nodes.length - 1);
  });
  api.CloseModel(model);
  if (gltf.nodes.length === 0) throw new Error('В IFC нет геометрии для GLB');
  const bin = Buffer.concat(chunks);
  gltf.buffers = [{ byteLength: bin.length }];
  let json = Buffer.from(JSON.stringify(gltf));
  json = Buffer.concat([json, Buffer.alloc((4 - json.length % 4) % 4, ' ')]);
  const header = Buffer.alloc(12);
  header.writeUInt32LE(0x46546c67, 0);
  header.writeUInt32LE(2, 4);
  header.writeUInt32LE(12 + 8 + json.length + 8 + bin.length, 8);
  const chunk = (type, data) => {
    const h = Buffer.alloc(8);
    h.writeUInt32LE(data.length, 0);
    h.writeUInt32LE(type, 4);
    return Buffer.concat([h, data]);
  };
  fs.writeFileSync(output, Buffer.concat([header, chunk(0x4e4f534a, json), chunk(0x004e4942, bin)]));
}

convert(process.argv[2], process.argv[3]).catch((e) => {
  process.stderr.write(e.message + '\n');
  process.exit(1);
});
